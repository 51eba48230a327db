/*
 * Owns the single H2 connection pool and the start-up sequence around it: loadDatabase opens the
 * file database, creates or upgrades the schema, hands the pool to the DAOs and ItemService, then
 * writes a SQL script backup. When the pool cannot start, it rebuilds an empty database if no
 * usable backup exists, or replays the last backup script into a fresh file. The public static ds
 * is the state shared with process and the DAOs; it is null before loading and after
 * closeDatabase. process runs any SQL text and renders a result set as an HTML table.
 */
package sk.dorvedor.slideshow.database;

import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.pool.PoolInitializationException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.tools.RunScript;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.dao.GrabberDao;
import sk.dorvedor.slideshow.database.dao.ItemDao;
import sk.dorvedor.slideshow.database.dao.KeyActionDao;
import sk.dorvedor.slideshow.database.dao.PanelItemDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.PlaylistScheduleDao;
import sk.dorvedor.slideshow.database.dao.RssServerMessageDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutScheduleDao;
import sk.dorvedor.slideshow.database.service.ItemService;
import sk.dorvedor.slideshow.http.page.AbstractFormPage;
import sk.dorvedor.slideshow.settings.SystemSettings;

public class DatabaseManager {

    private final static Logger LOG = LoggerFactory.getLogger(DatabaseManager.class);
    /**
     * H2 connection pool.
     */
    public static HikariDataSource ds;

    /**
     * A failure other than the pool failing to start, or a failed backup recovery, ends in a
     * RuntimeException, so callers get either a loaded database or an exception.
     */
    public static void loadDatabase() {
        LOG.debug("Loading database: {}", FileConstants.DATABASE_FILE);
        try {
            loadDatabaseInternal();
        } catch (PoolInitializationException ex) {
            // PoolInitializationException means Hikari could not open its first connection, which
            // is handled as a broken database file; a backup shorter than 10 bytes counts as
            // missing.
            File file = new File(FileConstants.DATABASE_FILE_BACKUP);
            if (!file.exists() || file.length() < 10) {
                LOG.error("Can't load database and backup file doesn't exist, resetting the database", ex);
                // The broken file is kept under a .old suffix; if the rename fails, the delete
                // below removes it instead, so the next load can create a new file.
                new File(FileConstants.DATABASE_FILE).renameTo(new File(FileConstants.DATABASE_FILE + ".old"));
                new File(FileConstants.DATABASE_FILE).delete();
                try {
                    // The imported-config hash is cleared before every rebuild, here and in the
                    // recovery path below.
                    SystemSettings.setImportedConfigHash(null);
                    loadDatabaseInternal();
                    LOG.info("Database was reset");
                    return;
                } catch (Exception ex2) {
                    // A failed reset does not end the method: control falls through to the backup
                    // recovery below.
                    LOG.error("Can't load database, reset failed", ex2);
                }
            }
            // Try to recover a database from backup
            LOG.error("Can't load database, trying to recover with file last modified on {}",
                    file.lastModified(), ex);
            // The broken file is removed before the script runs, because RunScript connects to the
            // same JDBC URL and would otherwise open the damaged file.
            if (!new File(FileConstants.DATABASE_FILE).delete()) {
                LOG.error("Broken database file couldn't be deleted");
            }
            try {
                // User and password are null; the final false makes RunScript stop at the first
                // failing statement, so an unreadable backup throws and the load fails.
                RunScript.execute(getJdbcUrl(),
                        null, null, FileConstants.DATABASE_FILE_BACKUP, StandardCharsets.UTF_8, false);
                SystemSettings.setImportedConfigHash(null);
                loadDatabaseInternal();
                LOG.info("Database was restored");
            } catch (Exception ex2) {
                throw new RuntimeException("Can't load database, recovery failed: " + ex2, ex2);
            }
        } catch (Exception ex) {
            throw new RuntimeException("Can't load database: " + ex, ex);
        }
    }

    /**
     * Saves database content to file
     */
    public static void backupDatabase() {
        try {
            // SCRIPT DROP writes the whole database as SQL, with a DROP before each CREATE, so
            // replaying it rebuilds the tables; a failure is only logged and does not abort
            // loading.
            process("SCRIPT DROP TO '" + FileConstants.DATABASE_FILE_BACKUP + "' CHARSET 'UTF-8';");
        } catch (Exception ex) {
            LOG.warn("Can't backup database", ex);
        }
    }

    public static void closeDatabase() {
        // Nulling ds makes a second call a no-op; createDataSource calls this first to replace any
        // earlier pool.
        if (ds != null) {
            ds.close();
            ds = null;
        }
    }

    /**
     * Connects to database. <br/> If the database does not exist, it will create
     * one new containing all the tables.
     */
    private static void loadDatabaseInternal() throws Exception {
        // Create data source and database
        createDataSource();
        // justCreated tells whether the schema was made just now, which decides between stamping
        // version 1 and running the upgrade check.
        boolean justCreated = DatabaseChanger.checkCreateDatabase(ds);

        // Set data source for DAOs
        ContentDao.setDataSource(ds);
        PlaylistDao.setDataSource(ds);
        ItemDao.setDataSource(ds);
        GrabberDao.setDataSource(ds);
        AccessUserDao.setDataSource(ds);
        FileDataDao.setDataSource(ds);
        RssServerMessageDao.setDataSource(ds);
        PanelItemDao.setDataSource(ds);
        ScreenLayoutDao.setDataSource(ds);
        ScreenLayoutScheduleDao.setDataSource(ds);
        PlaylistScheduleDao.setDataSource(ds);
        KeyActionDao.setDataSource(ds);
        ItemService.setDataSource(ds);

        // A new database already has the current tables, so it is only stamped with version 1; an
        // existing one goes through checkChanges.
        if (justCreated) {
            DatabaseChanger.setSchemaVersion(ds, 1);
        } else {
            checkChanges();
        }
        // The admin and default-data checks run on every load, after the DAOs hold the new pool,
        // and the backup that follows captures the state after them.
        DatabaseChanger.checkAdminUser(ds);
        DatabaseChanger.checkAddDefaultData();
        // Backup the database
        backupDatabase();
    }

    private static void createDataSource() {
        // Closing first means a reload, as after a failed attempt in loadDatabase, does not leave
        // an older pool open.
        closeDatabase();
        ds = new HikariDataSource();
        ds.setJdbcUrl(getJdbcUrl());
        ds.setDriverClassName("org.h2.Driver");
        // One connection only, shared by the DAOs and process; a connection held longer than 15
        // 000 ms is logged as a possible leak, the idle timeout is 60 s and the maximum lifetime
        // 120 s.
        ds.setMaximumPoolSize(1);
        ds.setLeakDetectionThreshold(15000);
        ds.setIdleTimeout(60000);
        ds.setMaxLifetime(120000);
    }

    private static String getJdbcUrl() {
        // H2 adds the .mv.db extension itself, so it is stripped: a file data/show.mv.db gives
        // jdbc:h2:retry:data/show;FILE_LOCK=FS;PAGE_SIZE=1024;CACHE_SIZE=8192, where FILE_LOCK=FS
        // picks H2's file-system lock.
        return "jdbc:h2:retry:" + FileConstants.DATABASE_FILE.replace(".mv.db", "")
                + ";FILE_LOCK=FS;PAGE_SIZE=1024;CACHE_SIZE=8192";
    }

    /**
     * Executes SQL query.
     *
     * @return result
     */
    public static String process(String sql) throws SQLException {
        // With a single-connection pool, a call waits while another caller holds the connection;
        // connection and statement close on return or exception.
        try (Connection conn = ds.getConnection();
                Statement st = conn.createStatement()) {
            final String result;
            // execute returns true only when the first result is a ResultSet; otherwise the update
            // count is reported, e.g. an UPDATE touching 3 rows gives "Changed columns: 3".
            if (st.execute(sql)) {
                result = processSelect(st.getResultSet());
            } else {
                result = "Changed columns: " + st.getUpdateCount();
            }
            return result;
        }
    }

    /**
     * Checks whether some changes needs to be done in database.
     *
     */
    private static void checkChanges() throws SQLException {
        int version = DatabaseChanger.getSchemaVersion(ds);
        // The schema version this code expects; raising it needs a matching upgrade step below,
        // chosen by the stored version.
        int latestVersion = 1;
        if (version >= latestVersion) {
            return;
        }
        LOG.info("Upgrading database schema from version {} to {}", version, latestVersion);

        if (version < 1) {
            // Databases from before versioning (version below 1) get the whole chain of legacy
            // checks, in this fixed order.
            checkLegacySchema();
        }

        // The version is written only after every step succeeded; a thrown SQLException leaves it
        // unchanged, so the next load repeats the upgrade.
        DatabaseChanger.setSchemaVersion(ds, latestVersion);
    }

    private static void checkLegacySchema() throws SQLException {
        DatabaseChanger.checkPlaylistLinkedItemIdColumn(ds);
        DatabaseChanger.checkPlaylistProperties(ds);
        DatabaseChanger.checkPanelItemTable(ds);
        DatabaseChanger.checkGrabberDataTable(ds);
        DatabaseChanger.checkScreenLayoutRotation(ds);
        DatabaseChanger.checkGrabberClearFolder(ds);
        DatabaseChanger.checkPanelAnimationType(ds);
        DatabaseChanger.checkPanelProperties(ds);
        DatabaseChanger.checkScreenLayoutInterval(ds);
        DatabaseChanger.checkFileDataStartWhen(ds);
        DatabaseChanger.checkPanelItemFloatDimensions(ds);
        DatabaseChanger.checkPanelItemDisplayOrder(ds);
        DatabaseChanger.checkPlaylistActionColumn(ds);
        DatabaseChanger.checkSchedulesTable(ds);
        DatabaseChanger.checkSchedulesRecurrence(ds);
        DatabaseChanger.checkFileDataSyncCodeColumn(ds);
        DatabaseChanger.checkScreenLayoutScreenSaverColumn(ds);
        DatabaseChanger.checkScreenLayoutPowerOffColumn(ds);
        DatabaseChanger.checkScreenLayoutIntervalFloat(ds);
        DatabaseChanger.checkPanelItemDisplayId(ds);
        DatabaseChanger.checkPanelItemDisplayIdString(ds);
        DatabaseChanger.checkScreenLayoutRotationType(ds);
        DatabaseChanger.checkTimeToNullable(ds);
        DatabaseChanger.checkFileDataTimeFromTo(ds);
        DatabaseChanger.checkOldTimingTables(ds);
    }

    /**
     * Returns readable text from select output.
     *
     * @return table
     */
    private static String processSelect(ResultSet rs) throws SQLException {
        ResultSetMetaData rsmd = rs.getMetaData();
        // JDBC columns are numbered from 1, hence the loops run from 1 to columns inclusive.
        final int columns = rsmd.getColumnCount();
        // Labels and values are HTML-escaped; a SQL NULL becomes the text null through
        // String.valueOf, and an empty result still gives the header row.
        StringBuilder builder = new StringBuilder("<table class='styledTable'><thead><tr>");
        for (int i = 1; i <= columns; i++) {
            builder.append("<th>")
                    .append(AbstractFormPage.escapeHTML(rsmd.getColumnLabel(i)))
                    .append("</th>");
        }
        builder.append("</tr></thead>");
        while (rs.next()) {
            builder.append("<tr>");
            for (int i = 1; i <= columns; i++) {
                builder.append("<td>")
                        .append(AbstractFormPage.escapeHTML(String.valueOf(rs.getObject(i))))
                        .append("</td>");
            }
            builder.append("</tr>");
        }
        builder.append("</table>");
        return builder.toString();
    }

}
