/*
 * Maps file_data rows to FileData entities and back, giving the program a per-file schedule: a
 * start instant, a delete instant, a daily time window, a sync code and an action map. Callers
 * must call setDataSource before getInstance; until then getInstance returns null. Each public
 * method opens its own connection from the shared DataSource and closes it before returning.
 * Instants are stored as epoch seconds, times of day as SQL TIME, and empty sync codes or action
 * maps as NULL. Writes go through createInternal or the matching code in update, and reads go
 * through mapResultSetToFileData, so a column change touches all three.
 */
package sk.dorvedor.slideshow.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.time.Instant;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.entity.FileData;

public class FileDataDao extends AbstractDao {

    private static final Logger LOG = LoggerFactory.getLogger(FileDataDao.class);

    /**
     * Replaced on every setDataSource call, so later calls drop the earlier DataSource for all
     * callers of getInstance.
     */
    private static FileDataDao INSTANCE;

    public static void setDataSource(DataSource ds) {
        INSTANCE = new FileDataDao(ds);
    }

    private FileDataDao(DataSource ds) {
        super(ds, "file_data");
    }

    public static FileDataDao getInstance() {
        return INSTANCE;
    }

    public void createOrUpdate(FileData newData) throws SQLException {
        // Looks the name up case-insensitively, so "A.jpg" updates an existing "a.jpg" row rather
        // than adding a second one.
        FileData originalData = getFileData(newData.getFileName());
        if (originalData == null) {
            create(newData);
        } else {
            // Copies the schedule fields onto the stored entity, which keeps its id for the WHERE
            // clause and its stored file name, so the row's original name casing survives an
            // update.
            originalData.setAction(newData.getAction());
            originalData.setStartWhen(newData.getStartWhen());
            originalData.setDeleteWhen(newData.getDeleteWhen());
            originalData.setSyncCode(newData.getSyncCode());
            originalData.setTimeFrom(newData.getTimeFrom());
            originalData.setTimeTo(newData.getTimeTo());
            update(originalData);
        }
    }

    /**
     * Uses one connection and one prepared statement for the whole list, re-binding all seven
     * parameters for each entry; an exception from any entry stops the loop and skips the
     * remaining entries.
     */
    public void create(List<FileData> fileDatas) throws SQLException {
        try (
                Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("INSERT INTO file_data (file_name, start_when, delete_when, sync_code, action, time_from, time_to)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?)");) {
            for (FileData fileData : fileDatas) {
                createInternal(st, fileData);
            }
        }
    }

    public void create(FileData fileData) throws SQLException {
        try (
                Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("INSERT INTO file_data (file_name, start_when, delete_when, sync_code, action, time_from, time_to)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?)");) {
            createInternal(st, fileData);
        }
    }

    /**
     * Binds the seven INSERT parameters in column order and runs the statement immediately, so
     * callers only have to prepare the statement.
     */
    private void createInternal(PreparedStatement st, FileData fileData) throws SQLException {
        st.setString(1, fileData.getFileName());
        if (fileData.getStartWhen() != null) {
            // Stored as whole epoch seconds, so sub-second precision is dropped: an Instant 1.9 s
            // past the epoch is written as 1.
            st.setLong(2, fileData.getStartWhen().getEpochSecond());
        } else {
            st.setNull(2, java.sql.Types.BIGINT);
        }
        if (fileData.getDeleteWhen() != null) {
            st.setLong(3, fileData.getDeleteWhen().getEpochSecond());
        } else {
            st.setNull(3, java.sql.Types.BIGINT);
        }
        // An empty sync code is written as NULL, and mapResultSetToFileData reads NULL back as
        // null, not as an empty string.
        if (fileData.getSyncCode() != null && !fileData.getSyncCode().isEmpty()) {
            st.setString(4, fileData.getSyncCode());
        } else {
            st.setNull(4, java.sql.Types.VARCHAR);
        }
        if (fileData.getAction() != null && !fileData.getAction().isEmpty()) {
            st.setString(5, propertiesToString(fileData.getAction()));
        } else {
            st.setNull(5, java.sql.Types.VARCHAR);
        }
        if (fileData.getTimeFrom() != null) {
            // Built from hour, minute and second only, so nanoseconds in the LocalTime are not
            // stored.
            st.setTime(6, new Time(fileData.getTimeFrom().getHour(), fileData.getTimeFrom().getMinute(), fileData.getTimeFrom().getSecond()));
        } else {
            st.setNull(6, java.sql.Types.TIME);
        }
        if (fileData.getTimeTo() != null) {
            st.setTime(7, new Time(fileData.getTimeTo().getHour(), fileData.getTimeTo().getMinute(), fileData.getTimeTo().getSecond()));
        } else {
            st.setNull(7, java.sql.Types.TIME);
        }
        st.executeUpdate();
        LOG.info("New fileData for '{}' added", fileData.getFileName());
    }

    public void update(FileData fileData) throws SQLException {
        try (
                Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("UPDATE file_data SET file_name = ?,"
                        + " start_when = ?, delete_when = ?, sync_code = ?, action = ?,"
                        + " time_from = ?, time_to = ?"
                        + " WHERE id = ?");) {
            // Same bindings as createInternal; parameter 8 is the entity id, so an entity that
            // never came from the database has no row to match.
            st.setString(1, fileData.getFileName());
            if (fileData.getStartWhen() != null) {
                st.setLong(2, fileData.getStartWhen().getEpochSecond());
            } else {
                st.setNull(2, java.sql.Types.BIGINT);
            }
            if (fileData.getDeleteWhen() != null) {
                st.setLong(3, fileData.getDeleteWhen().getEpochSecond());
            } else {
                st.setNull(3, java.sql.Types.BIGINT);
            }
            if (fileData.getSyncCode() != null && !fileData.getSyncCode().isEmpty()) {
                st.setString(4, fileData.getSyncCode());
            } else {
                st.setNull(4, java.sql.Types.VARCHAR);
            }
            if (fileData.getAction() != null && !fileData.getAction().isEmpty()) {
                st.setString(5, propertiesToString(fileData.getAction()));
            } else {
                st.setNull(5, java.sql.Types.VARCHAR);
            }
            if (fileData.getTimeFrom() != null) {
                st.setTime(6, new Time(fileData.getTimeFrom().getHour(), fileData.getTimeFrom().getMinute(), fileData.getTimeFrom().getSecond()));
            } else {
                st.setNull(6, java.sql.Types.TIME);
            }
            if (fileData.getTimeTo() != null) {
                st.setTime(7, new Time(fileData.getTimeTo().getHour(), fileData.getTimeTo().getMinute(), fileData.getTimeTo().getSecond()));
            } else {
                st.setNull(7, java.sql.Types.TIME);
            }
            st.setLong(8, fileData.getId());
            st.executeUpdate();
            LOG.info("Edited fileData '{}'", fileData.getFileName());
        }
    }

    /**
     * Returns every row in no particular order, since the query has no ORDER BY.
     */
    public Collection<FileData> getAll() throws SQLException {
        try (
                Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement(
                        "SELECT id, file_name, start_when, delete_when, sync_code, action, time_from, time_to FROM file_data");) {
            try (
                    ResultSet rs = st.executeQuery();) {
                List<FileData> result = new ArrayList<>();
                while (rs.next()) {
                    result.add(mapResultSetToFileData(rs));
                }
                return result;
            }
        }
    }

    public Collection<FileData> getAllDeleteBeforeDate(long date) throws SQLException {
        try (
                Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement(
                        "SELECT id, file_name, start_when, delete_when, sync_code, action, time_from, time_to FROM file_data"
                                + " WHERE delete_when <= ?");) {
            // The argument is in milliseconds and the column in seconds; integer division
            // truncates, so 1500999 ms becomes 1500 s. Rows whose delete_when is NULL never
            // satisfy the comparison and are never returned.
            st.setLong(1, date / 1000);
            List<FileData> result = new ArrayList<>();
            try (ResultSet rs = st.executeQuery();) {
                while (rs.next()) {
                    result.add(mapResultSetToFileData(rs));
                }
            }
            return result;
        }
    }

    /**
     * Both sides are lowercased, so the match ignores case. fileName is compared for equality,
     * so % and _ in it match only themselves. Returns the first matching
     * row, or null when there is none.
     */
    public FileData getFileData(String fileName) throws SQLException {
        try (
                Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement(
                        "SELECT id, file_name, start_when, delete_when, sync_code, action, time_from, time_to FROM file_data WHERE LOWER(file_name) = ?");) {
            st.setString(1, fileName.toLowerCase());
            try (
                    ResultSet rs = st.executeQuery();) {
                if (rs.next()) {
                    return mapResultSetToFileData(rs);
                }
                return null;
            }
        }
    }

    /**
     * Returns the first matching row's name lowercased with Locale.US, or null when no row has
     * this sync code.
     */
    public String getFileNameBySyncCode(String syncCode) throws SQLException {
        try (
                Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement(
                        "SELECT file_name FROM file_data WHERE sync_code = ?");) {
            st.setString(1, syncCode);
            try (
                    ResultSet rs = st.executeQuery();) {
                if (rs.next()) {
                    return rs.getString("file_name").toLowerCase(Locale.US);
                }
                return null;
            }
        }
    }

    /**
     * Collects the names, lowercased, of files that must not play at the given moment. A row
     * qualifies when it has not started yet, has already expired, or the time of day is before
     * time_from or after time_to. A NULL bound makes its comparison false, so a missing bound
     * never excludes a file. For example, with time_from 08:00, time_to 18:00 and time 07:30,
     * time_from > 07:30 holds and the file is returned.
     */
    public Set<String> getFileNamesDontPlay(List<String> prefixes, long date, LocalTime time) throws SQLException {
        Time sqlTime = new Time(time.getHour(), time.getMinute(), time.getSecond());
        try (
                Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT file_name FROM file_data"
                        + " WHERE (start_when > ? OR delete_when < ? OR time_from > ? OR time_to < ?)"
                        + " AND LOWER(file_name) LIKE ?");) {
            // The first four parameters stay bound while the loop re-executes the statement with
            // only parameter 5 changed for each prefix.
            st.setLong(1, date / 1000);
            st.setLong(2, date / 1000);
            st.setTime(3, sqlTime);
            st.setTime(4, sqlTime);
            Set<String> result = new HashSet<>();
            for (String prefix : prefixes) {
                // The prefix becomes a LIKE pattern, so % or _ inside it act as wildcards. Results
                // from all prefixes go into one set, so a name matched by two prefixes appears
                // once, and an empty prefix list gives an empty set.
                st.setString(5, prefix.toLowerCase() + "%");
                try (
                        ResultSet rs = st.executeQuery();) {
                    while (rs.next()) {
                        result.add(rs.getString("file_name").toLowerCase(Locale.US));
                    }
                }
            }
            return result;
        }
    }

    public void delete(String fileName) throws SQLException {
        try (
                Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("DELETE FROM file_data WHERE file_name = ?");) {
            st.setString(1, fileName);
            int rows = st.executeUpdate();
            // Logs only when a row was removed; a name with no row deletes nothing and logs
            // nothing.
            if (rows > 0) {
                LOG.info("FileData '{}' was deleted", fileName);
            }
        }
    }

    private FileData mapResultSetToFileData(ResultSet rs) throws SQLException {
        // getLong returns 0 for SQL NULL, so wasNull must be checked straight after each read,
        // before any other column is read, to tell NULL apart from the epoch.
        long timestampDelete = rs.getLong("delete_when");
        Instant deleteWhen = rs.wasNull() ? null : Instant.ofEpochSecond(timestampDelete);
        long timestampStart = rs.getLong("start_when");
        Instant startWhen = rs.wasNull() ? null : Instant.ofEpochSecond(timestampStart);
        FileData fileData = new FileData(
                rs.getLong("id"),
                rs.getString("file_name"),
                startWhen,
                deleteWhen);
        fileData.setSyncCode(rs.getString("sync_code"));
        Time timeFrom = rs.getTime("time_from");
        // wasNull here refers to the getTime call just before it, so the read and its check must
        // stay adjacent.
        fileData.setTimeFrom(rs.wasNull() ? null : LocalTime.of(timeFrom.getHours(), timeFrom.getMinutes(), timeFrom.getSeconds()));
        Time timeTo = rs.getTime("time_to");
        fileData.setTimeTo(rs.wasNull() ? null : LocalTime.of(timeTo.getHours(), timeTo.getMinutes(), timeTo.getSeconds()));
        // Parses the stored action text into the map the entity returns from getAction, filling it
        // rather than replacing it.
        stringToProperties(rs.getString("action"), fileData.getAction());
        return fileData;
    }
}
