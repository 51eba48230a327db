/*
 * Reads and writes grabber_data rows, each pairing a URL with a file name and a clear_folder flag,
 * as GrabberData entities. setDataSource must run before getInstance returns anything but null.
 * Each method opens its own connection from the shared DataSource. Both write paths reset the
 * stored imported-config hash in SystemSettings to null after their statements finish; no read
 * path does this.
 */
package sk.dorvedor.slideshow.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.entity.GrabberData;
import sk.dorvedor.slideshow.settings.SystemSettings;

/**
 * DAO for {@link GrabberData}.
 */
public class GrabberDao extends AbstractDao {

    private static final Logger LOG = LoggerFactory.getLogger(GrabberDao.class);

    private static GrabberDao INSTANCE;

    public static void setDataSource(DataSource ds) {
        INSTANCE = new GrabberDao(ds);
    }

    private GrabberDao(DataSource ds) {
        super(ds, "grabber_data");
    }

    public static GrabberDao getInstance() {
        return INSTANCE;
    }

    /**
     * Builds one GrabberData per row in no particular order, since the query has no ORDER BY.
     */
    public List<GrabberData> getAll() throws SQLException {
        try (
                Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT id, url, file_name, clear_folder FROM grabber_data");) {
            try (
                    ResultSet rs = st.executeQuery();) {
                List<GrabberData> result = new ArrayList<>();
                while (rs.next()) {
                    result.add(new GrabberData(rs.getLong("id"),
                        rs.getString("url"),
                        rs.getString("file_name"),
                        rs.getBoolean("clear_folder")));
                }
                return result;
            }
        }
    }

    /**
     * Returns null when no row has this id.
     */
    public GrabberData getById(long id) throws SQLException {
        try (
                Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT id, url, file_name, clear_folder FROM grabber_data WHERE id = ?");) {
            st.setLong(1, id);
            try (
                    ResultSet rs = st.executeQuery();) {
                if (rs.next()) {
                    return new GrabberData(rs.getLong("id"),
                        rs.getString("url"),
                        rs.getString("file_name"),
                        rs.getBoolean("clear_folder"));
                }
                return null;
            }
        }
    }

    /**
     * Appends % so any URL starting with the prefix matches; % or _ inside the prefix also act as
     * wildcards. With several matches there is no ORDER BY, so which row comes back is not fixed.
     */
    public GrabberData getByUrlPrefix(String urlPrefix) throws SQLException {
        try (
                Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT id, url, file_name, clear_folder FROM grabber_data WHERE url LIKE ?");) {
            st.setString(1, urlPrefix + '%');
            try (
                    ResultSet rs = st.executeQuery();) {
                if (rs.next()) {
                    return new GrabberData(rs.getLong("id"),
                        rs.getString("url"),
                        rs.getString("file_name"),
                        rs.getBoolean("clear_folder"));
                }
                return null;
            }
        }
    }

    public void create(GrabberData data) throws SQLException {
        // Delegates to the list version so that a single insert also resets the config hash.
        create(Collections.singletonList(data));
    }

    public void create(List<GrabberData> grabbers) throws SQLException {
        try (
                Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("INSERT INTO grabber_data (url, file_name, clear_folder)"
                        + " VALUES (?, ?, ?)");) {
            // Re-binds and executes the same statement once per entry; an exception stops the
            // loop, and the hash reset below is then skipped.
            for (GrabberData data : grabbers) {
                st.setString(1, data.getUrl());
                st.setString(2, data.getFileName());
                st.setBoolean(3, data.isClearFolder());
                st.executeUpdate();
                LOG.info("New grabber data '{}' added", data.getFileName());
            }
        }
        // Runs only after the connection has closed and every insert has succeeded.
        SystemSettings.setImportedConfigHash(null);
    }

    public void update(GrabberData data) throws SQLException {
        try (
                Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("UPDATE grabber_data SET url = ?,"
                        + " file_name = ?, clear_folder = ? WHERE id = ?");) {
            st.setString(1, data.getUrl());
            st.setString(2, data.getFileName());
            st.setBoolean(3, data.isClearFolder());
            st.setLong(4, data.getId());
            st.executeUpdate();
            LOG.info("Edited grabber data '{}'", data.getFileName());
        }
        // Runs after the update has executed, whether or not any row matched the id.
        SystemSettings.setImportedConfigHash(null);
    }

}
