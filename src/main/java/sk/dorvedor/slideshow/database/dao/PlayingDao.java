package sk.dorvedor.slideshow.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

public class PlayingDao {

    /**
     * Return playlist ids for all hours of the week, ordered by day and hour
     *
     * @param ds DataSource
     * @param panelItemId ID of panel item to get playing for
     * @return List of IDs of playlist, with null where no playlist is set
     * @throws SQLException
     */
    public static List<Long> getForAll(DataSource ds, Integer panelItemId) throws SQLException {
        // In SQL '= NULL' never matches, so a null panelItemId switches the query to IS NULL and
        // binds no parameter.
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT playlist FROM playing WHERE panel_item_id " + (panelItemId == null ? "IS NULL" : "= ?") + " ORDER BY day, hour")) {
            if (panelItemId != null) {
                st.setInt(1, panelItemId);
            }
            try (ResultSet rs = st.executeQuery()) {
                // 168 is 7 days times 24 hours, one entry per hour of the week.
                List<Long> result = new ArrayList<>(168);
                while (rs.next()) {
                    long id = rs.getLong("playlist");
                    // getLong returns 0 for NULL, so wasNull keeps unset hours as null.
                    result.add(rs.wasNull() ? null : id);
                }
                return result;
            }
        }
    }
}
