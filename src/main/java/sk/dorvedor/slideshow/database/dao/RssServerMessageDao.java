/*
 * Stores RSS server messages in the rss_server_message table, turning each java.util.Date into
 * whole epoch seconds on write and back into milliseconds on read, with SQL NULL standing for an
 * open start or end. One shared instance is built by setDataSource and returned by getInstance,
 * which yields null until setDataSource has run. The create and update methods clear the imported
 * config hash through SystemSettings after their statements finish. getAllCurrent applies the
 * start and end bounds against the clock inside the SQL query.
 */
package sk.dorvedor.slideshow.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.entity.RssServerMessage;
import sk.dorvedor.slideshow.settings.SystemSettings;

/**
 * DAO for RSS server messages.
 *
 * @see RssServerMessage
 * @see AbstractDao
 */
public class RssServerMessageDao extends AbstractDao {

    private static final Logger LOG = LoggerFactory.getLogger(RssServerMessageDao.class);
    /**
     * Replaced on every setDataSource call, so callers that kept the earlier instance still use
     * the old data source.
     */
    private static RssServerMessageDao INSTANCE;

    public static void setDataSource(DataSource ds) {
        INSTANCE = new RssServerMessageDao(ds);
    }

    private RssServerMessageDao(DataSource ds) {
        super(ds, "rss_server_message");
    }

    public static RssServerMessageDao getInstance() {
        return INSTANCE;
    }

    /**
     * Create a new message into DB.
     *
     * @param message Message to be created, it's ID is irrelevant
     * @throws SQLException If SQL error occurs
     */
    public void create(RssServerMessage message) throws SQLException {
        // Delegates to the list variant so a single message goes through the same loop and the
        // same hash reset.
        create(Collections.singletonList(message));
    }

    /**
     * Create all new messages into DB.
     *
     * @param messages Messages to be created, its IDs are irrelevant
     * @throws SQLException If SQL error occurs
     */
    public void create(List<RssServerMessage> messages) throws SQLException {
        // One connection and one prepared statement are reused for all messages. If any insert
        // throws, the rows before it have already been executed and the hash reset below is
        // skipped.
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement(
                        "INSERT INTO rss_server_message (title, description, start_when, end_when) VALUES (?, ?, ?, ?)")) {
            for (RssServerMessage message : messages) {
                st.setString(1, message.getTitle());
                st.setString(2, message.getDescription());
                if (message.getStartWhen() != null) {
                    // Integer division drops the milliseconds, so 1_700_000_000_999 ms is stored
                    // as 1_700_000_000 and the value read back loses up to 999 ms.
                    st.setLong(3, message.getStartWhen().getTime() / 1_000L);
                } else {
                    // A null start is stored as NULL, which getAllCurrent treats as having no
                    // lower bound.
                    st.setNull(3, Types.BIGINT);
                }
                if (message.getEndWhen() != null) {
                    st.setLong(4, message.getEndWhen().getTime() / 1_000L);
                } else {
                    st.setNull(4, Types.BIGINT);
                }
                // Each row is executed on its own rather than batched. An empty list executes
                // nothing but still reaches the hash reset.
                st.executeUpdate();
                LOG.info("New RssServerMessage '{}' added", message.getTitle());
            }
        }
        // Runs only after the try block completes normally; an SQLException leaves the hash
        // untouched.
        SystemSettings.setImportedConfigHash(null);  //Invalidate item
    }

    /**
     * Updates a message in DB.
     *
     * @param message Message to be updated, identified by its ID
     * @throws SQLException If SQL error occurs
     */
    public void update(RssServerMessage message) throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement(
                        "UPDATE rss_server_message SET title = ?, description = ?, start_when = ?, end_when = ? WHERE id = ?")) {
            st.setString(1, message.getTitle());
            st.setString(2, message.getDescription());
            if (message.getStartWhen() != null) {
                st.setLong(3, message.getStartWhen().getTime() / 1_000L);
            } else {
                st.setNull(3, Types.BIGINT);
            }
            if (message.getEndWhen() != null) {
                st.setLong(4, message.getEndWhen().getTime() / 1_000L);
            } else {
                st.setNull(4, Types.BIGINT);
            }
            // The row is matched by ID alone. If no row has this ID, zero rows change without any
            // error, and the method still logs and clears the hash.
            st.setLong(5, message.getId());

            st.executeUpdate();
            LOG.info("Edited RssServerMessage '{}'", message.getTitle());
        }
        SystemSettings.setImportedConfigHash(null);  //Invalidate item
    }

    /**
     * Return all RSS messages.
     *
     * @return List of RSS messages
     * @throws SQLException If SQL error occurs
     */
    public List<RssServerMessage> getAll() throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement(
                        "SELECT id, title, description, start_when, end_when FROM rss_server_message")) {

            // The query has no ORDER BY, so the list order is whatever the database returns.
            List<RssServerMessage> result = new ArrayList<>();
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    // getLong yields 0 for NULL, so wasNull must be checked directly after this
                    // read and before the next column is read. Reordering the two reads would
                    // attach the wrong null flag to the wrong date. For example, 1_700_000_000
                    // seconds becomes a Date at 1_700_000_000_000 ms.
                    long timestampStart = rs.getLong("start_when") * 1_000L;
                    Date dateStart = rs.wasNull() ? null : new Date(timestampStart);
                    long timestampEnd = rs.getLong("end_when") * 1_000L;
                    Date dateEnd = rs.wasNull() ? null : new Date(timestampEnd);

                    result.add(new RssServerMessage(
                            rs.getLong("id"),
                            rs.getString("title"),
                            rs.getString("description"),
                            dateStart,
                            dateEnd));
                }
            }
            return result;
        }
    }

    /**
     * Return a message by its ID.
     *
     * @param messageId Message ID
     * @return Message with given ID, or null if not found
     * @throws SQLException If SQL error occurs
     */
    public RssServerMessage getById(long messageId) throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement(
                        "SELECT id, title, description, start_when, end_when FROM rss_server_message WHERE id = ?")) {
            st.setLong(1, messageId);
            try (ResultSet rs = st.executeQuery()) {
                // Only the first matching row is mapped. Its dates use the same NULL check and
                // seconds-to-milliseconds conversion as getAll.
                if (rs.next()) {
                    long timestampStart = rs.getLong("start_when") * 1_000L;
                    Date dateStart = rs.wasNull() ? null : new Date(timestampStart);
                    long timestampEnd = rs.getLong("end_when") * 1_000L;
                    Date dateEnd = rs.wasNull() ? null : new Date(timestampEnd);

                    return new RssServerMessage(
                            rs.getLong("id"),
                            rs.getString("title"),
                            rs.getString("description"),
                            dateStart,
                            dateEnd);
                }
            }
        }
        // Reached when the query returns no row for the given ID.
        return null;
    }

    /**
     * @return List of currently valid messages, based on start and end time.
     * @throws SQLException If SQL error occurs
     */
    public List<RssServerMessage> getAllCurrent() throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement(
                        "SELECT id, title, description, start_when, end_when FROM rss_server_message WHERE (start_when IS NULL OR start_when < ?) AND (end_when IS NULL OR end_when > ?)")) {

            // Times are stored in seconds
            long currentTimeMillis = System.currentTimeMillis();
            // The same truncated second fills both parameters, and both comparisons are strict. At
            // 1_700_000_000_500 ms the bound is 1_700_000_000, so a message with start_when or
            // end_when equal to 1_700_000_000 is left out.
            st.setLong(1, currentTimeMillis / 1_000L);
            st.setLong(2, currentTimeMillis / 1_000L);

            List<RssServerMessage> result = new ArrayList<>();
            try (ResultSet rs = st.executeQuery()) {
                // Rows are mapped the same way as in getAll. A NULL bound comes back as a null
                // Date, and the list order is again unspecified.
                while (rs.next()) {
                    long timestampStart = rs.getLong("start_when") * 1_000L;
                    Date dateStart = rs.wasNull() ? null : new Date(timestampStart);
                    long timestampEnd = rs.getLong("end_when") * 1_000L;
                    Date dateEnd = rs.wasNull() ? null : new Date(timestampEnd);

                    result.add(new RssServerMessage(
                            rs.getLong("id"),
                            rs.getString("title"),
                            rs.getString("description"),
                            dateStart,
                            dateEnd));
                }
            }
            return result;
        }
    }
}
