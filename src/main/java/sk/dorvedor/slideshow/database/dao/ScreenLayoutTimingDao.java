/*
 * Reads the screen_layout column of screen_layout_timing as a flat list of ids, ordered by day and
 * then hour. It has a single static method and no shared instance, so the caller passes the
 * DataSource.
 */
package sk.dorvedor.slideshow.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * DAO for screen_layout_timing
 */
public class ScreenLayoutTimingDao {

    public static List<Integer> getForAll(DataSource ds) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (PreparedStatement st = conn.prepareStatement("SELECT screen_layout FROM screen_layout_timing ORDER BY day, hour")) {
                try (ResultSet rs = st.executeQuery()) {
                    // 168 is only the starting capacity; the list takes every row the table holds.
                    List<Integer> result = new ArrayList<>(168);
                    while (rs.next()) {
                        result.add(rs.getInt("screen_layout"));
                    }
                    return result;
                }
            }
        }
    }

}
