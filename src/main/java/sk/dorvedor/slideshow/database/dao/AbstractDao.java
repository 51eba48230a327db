package sk.dorvedor.slideshow.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.settings.SystemSettings;

/**
 * Base for table DAOs. tableName is concatenated into the SQL, so it must be a fixed identifier.
 * The table needs an "id" column, and getCloudIds() also needs a "name" column.
 */
public abstract class AbstractDao {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractDao.class);

    protected final DataSource ds;

    private final String tableName;

    protected AbstractDao(DataSource ds, String tableName) {
        this.ds = ds;
        this.tableName = tableName;
    }

    /**
     * Retrieve list of all table IDs.
     *
     * @return list of all table IDs
     * @throws SQLException if database error occurs
     */
    public List<Long> getAllIds() throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT id FROM " + tableName);
                ResultSet rs = st.executeQuery()) {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong("id"));
            }
            return ids;
        }
    }

    /**
     * Get list of IDs of all instances whose name starts with CLOUD.
     *
     * @return list of IDs
     * @throws SQLException if database error occurs
     */
    public List<Long> getCloudIds() throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT id FROM " + tableName + " WHERE name LIKE 'CLOUD%'");
                ResultSet rs = st.executeQuery()) {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong("id"));
            }
            return ids;
        }
    }

    /**
     * Deletes instance.
     *
     * @param id ID of the instance
     * @throws SQLException if database error occurs
     */
    public void delete(long id) throws SQLException {
        delete(Collections.singletonList(id));
    }

    /**
     * Deletes all instances by their IDs.
     *
     * @param ids IDs of instances
     * @throws SQLException if database error occurs
     */
    public void delete(List<Long> ids) throws SQLException {
        // One statement is reused for every id. Ids with no row are skipped silently. An empty
        // list deletes nothing but still clears the config hash.
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("DELETE FROM " + tableName + " WHERE id = ?")) {
            for (Long id : ids) {
                st.setLong(1, id);
                if (st.executeUpdate() == 1) {
                    LOG.info("Instance '{}' of '{}' was deleted", id, tableName);
                }
            }
        }
        SystemSettings.setImportedConfigHash(null);
    }

    /**
     * Deletes all instances.
     *
     * @throws SQLException if database error occurs
     */
    public void deleteAll() throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("DELETE FROM " + tableName)) {
            int rows = st.executeUpdate();
            LOG.info("{} instances of '{}' were deleted", rows, tableName);
        }
    }

    /**
     * Checks if any instance is saved.
     *
     * @return true if exits any instance, false otherwise
     * @throws SQLException if database error occurs
     */
    public boolean hasAny() throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT id FROM " + tableName)) {
            // At most one row is fetched, which is enough to answer whether the table is empty.
            st.setMaxRows(1);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next(); // If any can move cursor to first row, else not
            }
        }
    }

    /**
     * Serializes properties as "key=value;" pairs, with ';' in values turned into ','. For
     * example, {a=1, b=x;y} gives "a=1;b=x,y;". A null value gives "a=;", and a null map gives "".
     * Pair order follows the map's iteration.
     */
    protected static String propertiesToString(Map<String, ?> properties) {
        StringBuilder builder = new StringBuilder();
        if (properties != null) {
            for (Map.Entry<String, ?> line : properties.entrySet()) {
                String value = line.getValue() != null ? line.getValue().toString().replace(';', ',') : "";
                builder.append(line.getKey()).append('=').append(value).append(';');
            }
        }
        return builder.toString();
    }

    /**
     * Splits on ';' and then on the first '=', so values may contain '='. For example,
     * "a=1;b=x=y;" gives a=1 and b=x=y. Empty segments are skipped. Entries are added to the given
     * map without clearing it, and null input leaves the map unchanged.
     */
    public static void stringToProperties(String string, Map<String, String> properties) {
        if (string != null) {
            for (String line : string.split(";")) {
                if (line.length() > 0) {
                    int splitIndex = line.indexOf('=');
                    properties.put(line.substring(0, splitIndex), line.substring(splitIndex + 1));
                }
            }
        }
    }

}
