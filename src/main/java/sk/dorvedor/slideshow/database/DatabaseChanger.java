/*
 * Creates a new database schema or upgrades an older one in place, and adds default rows. Each
 * check method gets its own connection from the DataSource and looks in information_schema for a
 * table, a column or a column's type. It runs DDL through DBUtils.process only when it finds the
 * older shape, so a check that has already been applied does nothing when run again. Some steps
 * change tables or columns that other steps create or add, so those must run first. Old hour-based
 * timing tables are turned into schedule rows through the DAOs and TimeSlotsToScheduleConverter,
 * and the old tables are then dropped. A single-row schema_version table records a version number,
 * and checkAdminUser and checkAddDefaultData add rows only when they find none.
 */
package sk.dorvedor.slideshow.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.database.dao.PanelItemDao;
import sk.dorvedor.slideshow.database.dao.PlayingDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.PlaylistScheduleDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutScheduleDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutTimingDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.database.entity.PlaylistSchedule;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.database.entity.ScreenLayoutSchedule;
import sk.dorvedor.slideshow.database.service.ItemService;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.TransitionType;
import sk.dorvedor.slideshow.enums.UserRole;
import sk.dorvedor.slideshow.ftp.ShaPasswordEncryptor;
import sk.dorvedor.slideshow.utils.DBUtils;
import sk.dorvedor.slideshow.utils.TimeSlotsToScheduleConverter;

/**
 * Database CHANGER :-) Changes only needed when upgrading Slideshow.
 */
public class DatabaseChanger {

    private static final Logger LOG = LoggerFactory.getLogger(DatabaseChanger.class);

    /** Current schema number version which has to be increased each time schema is changed via {@link DatabaseChanger} class */
    static final int SCHEMA_VERSION = 1;

    /**
     * Returns 0 when there is no schema_version table, so a database that never recorded a version
     * reads as version 0. The lookup matches the table name in upper case.
     */
    static int getSchemaVersion(DataSource ds) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery("SELECT table_name FROM information_schema.tables WHERE table_name = 'SCHEMA_VERSION'")) {
                    if (!rs.next()) {
                        return 0;
                    }
                }
                // The table may hold more than one row, and MAX picks the highest, so rows 1 and 3
                // read as 3. An empty table makes MAX return SQL NULL, and getInt maps NULL to 0,
                // so that case also reads 0.
                try (ResultSet rs = st.executeQuery("SELECT MAX(version) FROM schema_version")) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            }
        }
    }

    /**
     * Stores version as the only row of schema_version, creating the table on first use. The
     * delete and the insert are committed together, so after a successful call the table holds
     * exactly this one row.
     */
    static void setSchemaVersion(DataSource ds, int version) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            // Create table if does not exists
            DBUtils.process(conn, "CREATE TABLE IF NOT EXISTS schema_version (version int NOT NULL)");
            // Auto-commit is switched off so that DELETE and INSERT form one transaction instead
            // of committing separately.
            conn.setAutoCommit(false);
            try {
                // version is an int, so it goes into the SQL as a plain number: 1 gives VALUES
                // (1).
                DBUtils.process(conn, "DELETE FROM schema_version; INSERT INTO schema_version (version) VALUES (" + version + ");");
                conn.commit();
            } catch (SQLException ex) {
                // On failure the rollback also undoes the DELETE, so the previous version row
                // stays in place, and the original exception is then rethrown to the caller.
                conn.rollback();
                throw ex;
            } finally {
                // This runs on both success and failure, so the connection leaves this method in
                // auto-commit mode whichever way the transaction ended.
                conn.setAutoCommit(true);
            }
        }
    }

    /**
     * Creates the default admin only when the user table has no row with role 'ADMIN'. Any one
     * such row, whatever its username, is enough to return early. The lookup connection is closed
     * before addDefaultAdmin runs, and creation goes through AccessUserDao, not through this
     * connection.
     */
    static void checkAdminUser(DataSource ds) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (Statement st = conn.createStatement()) {
                try (ResultSet result = st.executeQuery("SELECT id FROM user WHERE role = 'ADMIN'")) {
                    if (result.next()) {
                        return;
                    }
                }
            }
        }
        // There is no admin user
        LOG.debug("Creating default admin user");
        addDefaultAdmin();
    }

    /**
     * Checks if database has been created and creates it if needed
     * @param ds datasource
     * @return true if database was created
     * @throws Exception if error occurred
     */
    static boolean checkCreateDatabase(DataSource ds) throws Exception {
        try (Connection conn = ds.getConnection()) {
            try (Statement st = conn.createStatement()) {
                // ITEM serves as the marker for an existing database. If it is found, nothing is
                // created here even if other tables are missing, and those are left to the other
                // check methods. If it is absent, createTables builds the whole schema on this
                // same connection.
                try (ResultSet rs = st.executeQuery("SELECT table_name FROM information_schema.tables WHERE table_name ='ITEM'")) {
                    if (!rs.next()) {
                        // Database without tables with this name found, create them
                        LOG.info("Missing tables in database, creating");
                        createTables(conn);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks if panel item table exists and creates it if needed
     * @param ds datasource
     * @throws SQLException if error occurred
     */
    static void checkPanelItemTable(DataSource ds) throws SQLException {
        // Only the presence of PANEL_ITEM is tested. When it is absent, createPanelItemTable also
        // creates screen_layout and screen_layout_timing and alters playing and item. It therefore
        // expects playing and item to exist and screen_layout and screen_layout_timing not to
        // exist yet.
        try (Connection conn = ds.getConnection()) {
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery("SELECT table_name FROM information_schema.tables WHERE table_name = 'PANEL_ITEM'")) {
                    if (!rs.next()) {
                        // Database without panel item tables found, create them
                        LOG.info("Missing table panel_item in database, creating");
                        createPanelItemTable(conn);
                    }
                }
            }
        }
    }

    /**
     * Adds grabber_data when it is missing and drops any table named grabber in the same script.
     * The table is created here without clear_folder; checkGrabberClearFolder adds that column and
     * needs this table to exist first.
     */
    static void checkGrabberDataTable(DataSource ds) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery("SELECT table_name FROM information_schema.tables WHERE table_name = 'GRABBER_DATA'")) {
                    if (!rs.next()) {
                        LOG.info("Missing table grabber_data in database, creating");
                        // IF EXISTS on the drop and IF NOT EXISTS on the create let the script run
                        // whether or not either table is present.
                        DBUtils.process(conn, "DROP TABLE IF EXISTS grabber; CREATE TABLE IF NOT EXISTS grabber_data (id integer PRIMARY KEY AUTO_INCREMENT, file_name varchar(150), url varchar(255)); ");
                    }
                }
            }
        }
    }

    /**
     * Adds rotation as a smallint with default 0, which checkScreenLayoutRotationType later turns
     * into varchar(255). The same script widens item.file_name to 255, so that change happens only
     * on databases that lack the rotation column.
     */
    static void checkScreenLayoutRotation(DataSource ds) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery("SELECT column_name FROM information_schema.columns WHERE table_name = 'SCREEN_LAYOUT' AND column_name = 'ROTATION'")) {
                    if (!rs.next()) {
                        LOG.info("Missing rotation column in screen layout table in database, adding");
                        DBUtils.process(conn, "ALTER TABLE screen_layout ADD COLUMN rotation smallint DEFAULT 0 NOT NULL;" +
                                "ALTER TABLE item MODIFY COLUMN file_name varchar(255) NOT NULL");
                    }
                }
            }
        }
    }

    /**
     * The default FALSE gives rows already in grabber_data a value, which the NOT NULL constraint
     * needs.
     */
    static void checkGrabberClearFolder(DataSource ds) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery("SELECT column_name FROM information_schema.columns WHERE table_name = 'GRABBER_DATA' AND column_name = 'CLEAR_FOLDER'")) {
                    if (!rs.next()) {
                        LOG.info("Missing clearFolder column in grabber table in database, adding");
                        DBUtils.process(conn, "ALTER TABLE grabber_data ADD COLUMN clear_folder boolean DEFAULT FALSE NOT NULL;");
                    }
                }
            }
        }
    }

    /**
     * Only animation_type is tested, but animation_type and animation_length are added in one
     * statement, so the first one being present stands for both. The defaults 'NONE' and 0 fill
     * existing panel rows. These match the TransitionType.NONE and length 0 that
     * checkAddDefaultData sets on new default panels.
     */
    static void checkPanelAnimationType(DataSource ds) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery("SELECT column_name FROM information_schema.columns WHERE table_name = 'PANEL_ITEM' AND column_name = 'ANIMATION_TYPE'")) {
                    if (!rs.next()) {
                        LOG.info("Missing animation columns in panel item table in database, adding");
                        DBUtils.process(conn, "ALTER TABLE panel_item ADD (animation_type varchar(30) DEFAULT 'NONE' NOT NULL, animation_length integer DEFAULT 0 NOT NULL)");
                    }
                }
            }
        }
    }

    /**
     * Adds interval as an int with default 0. checkScreenLayoutIntervalFloat later converts an
     * INTEGER interval to real, so an old database goes through both steps in turn.
     */
    static void checkScreenLayoutInterval(DataSource ds) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery("SELECT column_name FROM information_schema.columns WHERE table_name = 'SCREEN_LAYOUT' AND column_name = 'INTERVAL'")) {
                    if (!rs.next()) {
                        LOG.info("Missing interval column in screen layout table in database, adding");
                        DBUtils.process(conn, "ALTER TABLE screen_layout ADD COLUMN interval int DEFAULT 0 NOT NULL");
                    }
                }
            }
        }
    }

    /**
     * properties is nullable and has no default, so existing panel rows get NULL.
     */
    static void checkPanelProperties(DataSource ds) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery("SELECT column_name FROM information_schema.columns WHERE table_name = 'PANEL_ITEM' AND column_name = 'PROPERTIES'")) {
                    if (!rs.next()) {
                        LOG.info("Missing properties column in panel item table in database, adding");
                        DBUtils.process(conn, "ALTER TABLE panel_item ADD (properties varchar(1023))");
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the column was added by this call and false when it already existed.
     */
    static boolean checkPlaylistProperties(DataSource ds) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery("SELECT column_name FROM information_schema.columns WHERE table_name = 'PLAYLIST' AND column_name = 'PROPERTIES'")) {
                    if (!rs.next()) {
                        LOG.info("Missing properties column in playlist table in database, adding");
                        DBUtils.process(conn, "ALTER TABLE playlist ADD (properties varchar(1023))");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads the declared type of width and does nothing if the column is missing. Only width is
     * inspected, yet width, height, x and y are all converted to FLOAT4 together, so an integer
     * width stands for all four. The comparison ignores case, and tables from createTables already
     * use FLOAT4, so they are left alone.
     */
    static void checkPanelItemFloatDimensions(DataSource ds) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery("SELECT type_name FROM information_schema.columns WHERE table_name = 'PANEL_ITEM' AND column_name = 'WIDTH'")) {
                    if (rs.next()) {
                        if (rs.getString("type_name").equalsIgnoreCase("integer")) {
                            LOG.info("Missing float dimensions in panel item table in database, changing");
                            // Each column gets its own ALTER in one script, and the stored values
                            // keep their size as floats, so a width of 50 becomes 50.0.
                            DBUtils.process(conn, "ALTER TABLE panel_item ALTER COLUMN width SET DATA TYPE FLOAT4; ALTER TABLE panel_item ALTER COLUMN height SET DATA TYPE FLOAT4;" +
                                    "ALTER TABLE panel_item ALTER COLUMN x SET DATA TYPE FLOAT4;ALTER TABLE panel_item ALTER COLUMN y SET DATA TYPE FLOAT4;");
                        }
                    }
                }
            }
        }
    }

    /**
     * display_order defaults to 0, so every existing panel gets the same order value after the
     * upgrade.
     */
    static void checkPanelItemDisplayOrder(DataSource ds) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery("SELECT column_name FROM information_schema.columns WHERE table_name = 'PANEL_ITEM' AND column_name = 'DISPLAY_ORDER'")) {
                    if (!rs.next()) {
                        LOG.info("Missing display order column in panel item table in database, adding");
                        DBUtils.process(conn, "ALTER TABLE panel_item ADD (display_order integer NOT NULL DEFAULT 0)");
                    }
                }
            }
        }
    }

    /**
     * start_when is a nullable bigint, the same type that createTables declares, so existing file
     * rows get NULL.
     */
    static void checkFileDataStartWhen(DataSource ds) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery("SELECT column_name FROM information_schema.columns WHERE table_name = 'FILE_DATA' AND column_name = 'START_WHEN'")) {
                    if (!rs.next()) {
                        LOG.info("Missing startWhen column in file data table in database, adding");
                        DBUtils.process(conn, "ALTER TABLE file_data ADD (start_when bigint)");
                    }
                }
            }
        }
    }

    /**
     * Adds action with default 'LOOP_INDEFINITELY' so existing playlists get that value under NOT
     * NULL. It also widens item.file_name to 1023, the size createTables uses, and that widening
     * runs only when action is missing, because it shares this check.
     */
    static void checkPlaylistActionColumn(DataSource ds) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery("SELECT column_name FROM information_schema.columns WHERE table_name = 'PLAYLIST' AND column_name = 'ACTION'")) {
                    if (!rs.next()) {
                        LOG.info("Missing action column in playlist table in database, adding");
                        DBUtils.process(conn, "ALTER TABLE playlist ADD action varchar(255) DEFAULT 'LOOP_INDEFINITELY' NOT NULL; " +
                                "ALTER TABLE item ALTER COLUMN file_name SET DATA TYPE varchar(1023);");
                    }
                }
            }
        }
    }

    /**
     * sync_code defaults to NULL, so existing file rows have no code after the column is added.
     */
    static void checkFileDataSyncCodeColumn(DataSource ds) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery("SELECT column_name FROM information_schema.columns WHERE table_name = 'FILE_DATA' AND column_name = 'SYNC_CODE'")) {
                    if (!rs.next()) {
                        LOG.info("Missing tag column in file data table in database, adding");
                        DBUtils.process(conn, "ALTER TABLE file_data ADD sync_code varchar(255) DEFAULT NULL;");
                    }
                }
            }
        }
    }

    /**
     * The && makes sure type_name is read only when a row exists. A smallint rotation, as added by
     * checkScreenLayoutRotation, becomes varchar(255) (the comparison ignores case). Any other
     * type, including the varchar from createTables, is left unchanged.
     */
    static void checkScreenLayoutRotationType(DataSource ds) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery("SELECT type_name FROM information_schema.columns WHERE table_name = 'SCREEN_LAYOUT' AND column_name = 'ROTATION'")) {
                    if (rs.next() && rs.getString("type_name").equalsIgnoreCase("smallint")) {
                        LOG.info("Missing string rotation column in screen layout table in database, changing");
                        DBUtils.process(conn, "ALTER TABLE screen_layout ALTER COLUMN rotation SET DATA TYPE varchar(255)");
                    }
                }
            }
        }
    }

    /**
     * Any column row for PLAYLIST_SCHEDULE means the table exists. Otherwise both schedule tables
     * are created, and IF NOT EXISTS keeps the script from failing if screen_layout_schedule is
     * already there. The foreign keys need screen_layout, playlist and panel_item to exist, and
     * isTableEmpty in checkOldTimingTables needs both tables made here.
     */
    static void checkSchedulesTable(DataSource ds) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery("SELECT column_name FROM information_schema.columns WHERE table_name = 'PLAYLIST_SCHEDULE'")) {
                    if (!rs.next()) {
                        LOG.info("Missing schedules tables, adding");
                        DBUtils.process(conn, "CREATE TABLE IF NOT EXISTS screen_layout_schedule (" +
                                "   id bigint PRIMARY KEY AUTO_INCREMENT, " +
                                "   screen_layout_id bigint NOT NULL, " +
                                "   time_from time NOT NULL, time_to time NOT NULL, " +
                                "   monday boolean NOT NULL, tuesday boolean NOT NULL, wednesday boolean NOT NULL, thursday boolean NOT NULL, " +
                                "   friday boolean NOT NULL, saturday boolean NOT NULL, sunday boolean NOT NULL, " +
                                "   recurrence_interval tinyint NOT NULL DEFAULT 1, index_in_month tinyint NOT NULL DEFAULT 0, " +
                                "   date_from date, date_to date, " +
                                "   priority tinyint NOT NULL, " +
                                "  FOREIGN KEY (screen_layout_id) REFERENCES screen_layout(id));" +
                                "CREATE TABLE IF NOT EXISTS playlist_schedule (" +
                                "   id bigint PRIMARY KEY AUTO_INCREMENT, " +
                                "   playlist_id bigint NOT NULL, panel_item_id bigint, " +
                                "   time_from time NOT NULL, time_to time, " +
                                "   monday boolean NOT NULL, tuesday boolean NOT NULL, wednesday boolean NOT NULL, thursday boolean NOT NULL, " +
                                "   friday boolean NOT NULL, saturday boolean NOT NULL, sunday boolean NOT NULL, " +
                                "   recurrence_interval tinyint NOT NULL DEFAULT 1, index_in_month tinyint NOT NULL DEFAULT 0, " +
                                "   date_from date, date_to date, " +
                                "   priority tinyint NOT NULL, " +
                                "  FOREIGN KEY (playlist_id) REFERENCES playlist(id), " +
                                "FOREIGN KEY (panel_item_id) REFERENCES panel_item(id));");
                    }
                }
            }
        }
    }

    /**
     * Runs only when the old screen_layout_timing table exists. It first records whether each new
     * schedule table is empty, then converts old rows into a table only if that table was empty.
     * This way existing schedules are not mixed with converted ones.
     */
    static void checkOldTimingTables(DataSource ds) throws SQLException {
        boolean screenLayoutSchedulesEmpty;
        boolean playlistSchedulesEmpty;
        try (Connection conn = ds.getConnection()) {
            try (Statement st = conn.createStatement()) {
                // If old timing table does not exist skip this
                try (ResultSet rs = st.executeQuery("SELECT table_name FROM information_schema.tables WHERE table_name = 'SCREEN_LAYOUT_TIMING'")) {
                    if (!rs.next()) {
                        return;
                    }
                }

                // If old table exists convert its contents to new format
                screenLayoutSchedulesEmpty = isTableEmpty(st, "screen_layout_schedule");
                playlistSchedulesEmpty = isTableEmpty(st, "playlist_schedule");
            }
        }

        // Each conversion has its own catch, so a failure in one still lets the other run. The
        // exception is logged and the old tables are kept.
        boolean converted = true;
        try {
            if (screenLayoutSchedulesEmpty) {
                convertOldScreenLayoutTiming(ds);
            } else {
                LOG.warn("Screen layout schedules already exist, dropping old screen layout timing without conversion");
            }
        } catch (Exception ex) {
            LOG.warn("Can't convert old screen layout timing to schedules, skipping", ex);
            converted = false;
        }

        try {
            if (playlistSchedulesEmpty) {
                convertOldPlaylistTiming(ds);
            } else {
                LOG.warn("Playlist schedules already exist, dropping old playlist timing without conversion");
            }
        } catch (Exception ex) {
            LOG.warn("Can't convert old playlist timing to schedules, skipping", ex);
            converted = false;
        }
        // If either conversion failed, the method returns with both old tables in place, so their
        // rows are not lost.
        if (!converted) {
            return;
        }
        try (Connection conn = ds.getConnection()) {
            // Both old tables are dropped only when no conversion above failed; a skipped
            // conversion still drops them. playing is the old playlist timing table that the
            // playlist conversion reads.
            DBUtils.process(conn, "DROP TABLE IF EXISTS screen_layout_timing; " +
                    "DROP TABLE IF EXISTS playing;");
        }
    }

    /**
     * COUNT(*) returns one row, so the result depends on its value: 0 gives true and anything else
     * gives false. table goes into the SQL text as it is, so it has to be a plain table name, like
     * the two that checkOldTimingTables passes.
     */
    private static boolean isTableEmpty(Statement st, String table) throws SQLException {
        try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
            return rs.next() && rs.getLong(1) == 0L;
        }
    }

    /**
     * Reads every old timing row through ScreenLayoutTimingDao and turns them into
     * ScreenLayoutSchedule objects. It keeps only those whose screen layout id is among the
     * existing layout ids, so that no schedule's foreign key points at a layout that is gone. The
     * ids go into a HashSet for quick lookup per schedule.
     */
    private static void convertOldScreenLayoutTiming(DataSource ds) throws SQLException {
        LOG.info("Converting old screen layout timing to schedules");
        final Set<Long> screenLayoutIds = new HashSet<>(ScreenLayoutDao.getInstance().getAllIds());
        final List<ScreenLayoutSchedule> screenLayoutSchedules = new ArrayList<>();
        for (ScreenLayoutSchedule schedule : TimeSlotsToScheduleConverter.convertScreenLayouts(ScreenLayoutTimingDao.getForAll(ds))) {
            if (screenLayoutIds.contains(schedule.getScreenLayoutId())) {
                screenLayoutSchedules.add(schedule);
            } else {
                LOG.warn("Skipping old screen layout timing for missing screen layout id={}", schedule.getScreenLayoutId());
            }
        }
        // All kept schedules are written with one insertAll call. An empty list is passed on as it
        // is when nothing matched.
        ScreenLayoutScheduleDao.getInstance().insertAll(screenLayoutSchedules);
    }

    private static void convertOldPlaylistTiming(DataSource ds) throws SQLException {
        LOG.info("Converting old playlist timing to schedules");
        final Set<Long> playlistIds = new HashSet<>(PlaylistDao.getInstance().getAllIds());
        // Rows with no panel item are converted first, with null passed to the converter too. Then
        // the rows of each existing panel item id are converted, with the long id narrowed to int
        // for both the query and the converter. For example, panel items 1 and 2 give three reads:
        // null, 1 and 2.
        final List<PlaylistSchedule> playlistSchedules = new ArrayList<>(TimeSlotsToScheduleConverter.convertPlaylists(PlayingDao.getForAll(ds, null), null));
        for (Long id : PanelItemDao.getInstance().getAllIds()) {
            playlistSchedules.addAll(TimeSlotsToScheduleConverter.convertPlaylists(PlayingDao.getForAll(ds, id.intValue()), id.intValue()));
        }
        // Each schedule is inserted on its own. Any schedule whose playlist id is not among the
        // existing playlists is logged and skipped, because its foreign key could not be met.
        for (PlaylistSchedule schedule : playlistSchedules) {
            if (playlistIds.contains(schedule.getPlaylistId())) {
                PlaylistScheduleDao.getInstance().insert(schedule);
            } else {
                LOG.warn("Skipping old playlist timing for missing playlist id={}", schedule.getPlaylistId());
            }
        }
    }

    /**
     * Adds linked_item_id with its foreign key to item, creates key_action and fills it with the
     * default key actions for the current operating system, all in one script. key_action is
     * created without IF NOT EXISTS, so this step depends on the linked_item_id check to run it
     * only once. Returns true only when the change was made.
     */
    static boolean checkPlaylistLinkedItemIdColumn(DataSource ds) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery("SELECT column_name FROM information_schema.columns WHERE table_name = 'PLAYLIST' AND column_name = 'LINKED_ITEM_ID'")) {
                    if (!rs.next()) {
                        LOG.info("Missing linked item column in playlist table and key action table in database, adding");
                        DBUtils.process(conn, "ALTER TABLE playlist ADD linked_item_id bigint; " +
                                "ALTER TABLE playlist ADD FOREIGN KEY (linked_item_id) REFERENCES item(id);" +
                                "CREATE TABLE key_action (" +
                                "   id int PRIMARY KEY," +
                                "   action_down varchar(255) NOT NULL," +
                                "   action_up varchar(255)," +
                                "   properties varchar(1023));" +
                                getDefaultKeyActions());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Adds screen_saver with default FALSE and widens file_data.action to varchar(8000), the size
     * createTables uses. The widening runs only when screen_saver is missing. Returns true only
     * when the change was made.
     */
    static boolean checkScreenLayoutScreenSaverColumn(DataSource ds) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery("SELECT column_name FROM information_schema.columns WHERE table_name = 'SCREEN_LAYOUT' AND column_name = 'SCREEN_SAVER'")) {
                    if (!rs.next()) {
                        LOG.info("Missing screen saver column in screen layout table in database, adding");
                        DBUtils.process(conn, "ALTER TABLE screen_layout ADD screen_saver boolean NOT NULL DEFAULT FALSE; " +
                                "ALTER TABLE file_data MODIFY COLUMN action varchar(8000);");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Adds power_off with default FALSE, so no existing layout becomes a power-off layout.
     * checkAddDefaultData then creates one if ScreenLayoutDao reports none.
     */
    static boolean checkScreenLayoutPowerOffColumn(DataSource ds) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery("SELECT column_name FROM information_schema.columns WHERE table_name = 'SCREEN_LAYOUT' AND column_name = 'POWER_OFF'")) {
                    if (!rs.next()) {
                        LOG.info("Missing power off column in screen layout table in database, adding");
                        DBUtils.process(conn, "ALTER TABLE screen_layout ADD power_off boolean NOT NULL DEFAULT FALSE");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Here the test is in the query itself: a row comes back only when interval has the exact type
     * name 'INTEGER', the older type. The column is then converted to real, and true is returned
     * only when that happened.
     */
    static boolean checkScreenLayoutIntervalFloat(DataSource ds) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery("SELECT type_name FROM information_schema.columns WHERE table_name = 'SCREEN_LAYOUT' AND column_name = 'INTERVAL' AND type_name = 'INTEGER'")) {
                    if (rs.next()) {
                        LOG.info("Interval column in screen layout table in database has old type, changing");
                        DBUtils.process(conn, "ALTER TABLE screen_layout ALTER COLUMN interval SET DATA TYPE real NOT NULL");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Adds display_id as INT. checkPanelItemDisplayIdString then changes an INTEGER display_id to
     * varchar(255), the type createTables uses, so an old database goes through both.
     */
    static boolean checkPanelItemDisplayId(DataSource ds) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery("SELECT type_name FROM information_schema.columns WHERE table_name = 'PANEL_ITEM' AND column_name = 'DISPLAY_ID'")) {
                    if (!rs.next()) {
                        LOG.info("Missing display id column in screen layout zone table in database, adding");
                        DBUtils.process(conn, "ALTER TABLE panel_item ADD display_id INT");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A row means display_id still has type name 'INTEGER'. Its values are converted to
     * varchar(255), and true is returned only in that case.
     */
    static boolean checkPanelItemDisplayIdString(DataSource ds) throws SQLException {
        // Change display_id to string
        try (Connection conn = ds.getConnection()) {
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery("SELECT type_name FROM information_schema.columns WHERE table_name = 'PANEL_ITEM' AND column_name = 'DISPLAY_ID' AND type_name = 'INTEGER'")) {
                    if (rs.next()) {
                        LOG.info("DisplayId column in screen layout zone table in database has old type, changing");
                        DBUtils.process(conn, "ALTER TABLE panel_item ALTER COLUMN display_id SET DATA TYPE varchar(255)");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only playlist_schedule.recurrence_interval is checked, but four columns across both schedule
     * tables are added together, so its presence stands for all four. The defaults 1 and 0 fill
     * existing schedule rows under NOT NULL and match the defaults declared by
     * checkSchedulesTable.
     */
    static boolean checkSchedulesRecurrence(DataSource ds) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery("SELECT type_name FROM information_schema.columns WHERE table_name = 'PLAYLIST_SCHEDULE' AND column_name = 'RECURRENCE_INTERVAL'")) {
                    if (!rs.next()) {
                        LOG.info("Missing schedule recurrence columns in database, adding");
                        DBUtils.process(conn, "ALTER TABLE playlist_schedule ADD recurrence_interval tinyint NOT NULL DEFAULT 1;" +
                                "ALTER TABLE playlist_schedule ADD index_in_month tinyint NOT NULL DEFAULT 0;" +
                                "ALTER TABLE screen_layout_schedule ADD recurrence_interval tinyint NOT NULL DEFAULT 1;" +
                                "ALTER TABLE screen_layout_schedule ADD index_in_month tinyint NOT NULL DEFAULT 0;");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only playlist_schedule.time_to is made nullable; screen_layout_schedule.time_to stays NOT
     * NULL, as in createTables. The && makes sure is_nullable is read only when the column exists.
     */
    static void checkTimeToNullable(DataSource ds) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery("SELECT is_nullable FROM information_schema.columns WHERE table_name = 'PLAYLIST_SCHEDULE' AND column_name = 'TIME_TO'")) {
                    if (rs.next() && !rs.getBoolean("is_nullable")) {
                        LOG.info("Column time_to in playlist schedule table in database is not nullable, changing");
                        DBUtils.process(conn, "ALTER TABLE playlist_schedule ALTER COLUMN time_to DROP NOT NULL;");
                    }
                }
            }
        }
    }

    /**
     * Only time_from is checked, but time_from and time_to are added together with NULL defaults,
     * so existing file rows get NULL in both.
     */
    static boolean checkFileDataTimeFromTo(DataSource ds) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery("SELECT type_name FROM information_schema.columns WHERE table_name = 'FILE_DATA' AND column_name = 'TIME_FROM'")) {
                    if (!rs.next()) {
                        LOG.info("Missing file data time from/to columns in database, adding");
                        DBUtils.process(conn, "ALTER TABLE file_data ADD time_from time DEFAULT NULL;" +
                                "ALTER TABLE file_data ADD time_to time DEFAULT NULL;");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Adds rows in three separate blocks. The first creates a default item when no playlist
     * exists. The second creates a default layout with one full-size panel and its schedules when
     * no layout exists. The third creates a power-off layout when none is marked as such. Each
     * block checks before it creates, so once the rows exist, calling this again adds nothing.
     */
    static void checkAddDefaultData() throws SQLException {
        // Add at least one playlist to database for panel item to work
        if (!PlaylistDao.getInstance().hasAny()) {
            final Item defaultItem = new Item("*", ItemType.RANDOM, "All files in cycle");
            // The item is created through ItemService rather than a DAO; this block is entered
            // only when PlaylistDao reports no playlists.
            ItemService.getInstance().createItem(defaultItem);
        }

        // Add default screen layout and schedule it for whole time
        if (!ScreenLayoutDao.getInstance().hasAny()) {
            final ScreenLayout defaultScreenLayout = new ScreenLayout();
            defaultScreenLayout.setName("Default layout");
            // create returns the new layout id, which the panel item has to reference, so the
            // layout is created before the panel.
            final int screenLayoutId = ScreenLayoutDao.getInstance().create(defaultScreenLayout);

            final PanelItem defaultPanelItem = new PanelItem();
            defaultPanelItem.setName("Whole screen");
            // The panel starts at 0,0 with width and height 100, the same values used for the
            // power-off panel below.
            defaultPanelItem.setX(0);
            defaultPanelItem.setY(0);
            defaultPanelItem.setWidth(100);
            defaultPanelItem.setHeight(100);
            defaultPanelItem.setBackgroundColor("#000000ff");
            defaultPanelItem.setMainPanel(true);
            defaultPanelItem.setScreenLayoutId(screenLayoutId);
            defaultPanelItem.setAnimationType(TransitionType.NONE);
            defaultPanelItem.setAnimationLength(0);
            final int panelItemId = PanelItemDao.getInstance().create(defaultPanelItem);

            // Links the first playlist from PlaylistDao to the new panel item and schedules the
            // new layout, both with 2 as the last argument. The panel item and layout ids come
            // from the create calls above. get(0) needs at least one playlist to exist by now;
            // otherwise it throws IndexOutOfBoundsException.
            PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(PlaylistDao.getInstance().getAll().get(0).getId().longValue(), Long.valueOf(panelItemId), 2));
            ScreenLayoutScheduleDao.getInstance().insert(new ScreenLayoutSchedule(screenLayoutId, 2));
        }

        // Add screen layout with power off if does not exist yet
        if (ScreenLayoutDao.getInstance().getPowerOffLayoutId() == null) {
            final ScreenLayout powerOffScreenLayout = new ScreenLayout();
            powerOffScreenLayout.setName("Screen power off");
            powerOffScreenLayout.setPowerOff(true);
            final int screenLayoutId = ScreenLayoutDao.getInstance().create(powerOffScreenLayout);

            final PanelItem defaultPanelItem = new PanelItem();
            defaultPanelItem.setName("Black screen");
            defaultPanelItem.setX(0);
            defaultPanelItem.setY(0);
            defaultPanelItem.setWidth(100);
            defaultPanelItem.setHeight(100);
            defaultPanelItem.setBackgroundColor("#000000ff");
            defaultPanelItem.setMainPanel(true);
            defaultPanelItem.setScreenLayoutId(screenLayoutId);
            defaultPanelItem.setAnimationType(TransitionType.NONE);
            defaultPanelItem.setAnimationLength(0);
            PanelItemDao.getInstance().create(defaultPanelItem);
        }
    }

    /**
     * Creates the user 'admin' with role ADMIN. The password column gets whatever
     * ShaPasswordEncryptor.INSTANCE.encrypt returns for the text "admin".
     */
    private static void addDefaultAdmin() throws SQLException {
        final AccessUser newUser = new AccessUser();
        newUser.setName("Default admin");
        newUser.setRole(UserRole.ADMIN);
        newUser.setUsername("admin");
        newUser.setPassword(ShaPasswordEncryptor.INSTANCE.encrypt("admin"));
        AccessUserDao.getInstance().create(newUser);
    }

    /**
     * Adds the panel layout tables to a database that has item, playlist and playing but no
     * panels. Panel coordinates are integers at this stage, and later check methods add rotation,
     * interval, float dimensions and the other newer columns. playing gets panel_item_id with
     * default 1, so existing playing rows point at panel item 1.
     */
    private static void createPanelItemTable(Connection conn) throws SQLException {
        DBUtils.process(conn, "CREATE TABLE screen_layout (id integer PRIMARY KEY AUTO_INCREMENT, name varchar(50) NOT NULL); " +
                "CREATE TABLE panel_item (id integer PRIMARY KEY AUTO_INCREMENT, screen_layout_id integer NOT NULL, " +
                "name varchar(150) NOT NULL, background_color varchar(20) NOT NULL, x integer NOT NULL, y integer NOT NULL, " +
                "height integer NOT NULL, width integer NOT NULL, main_panel boolean NOT NULL," +
                "FOREIGN KEY (screen_layout_id) REFERENCES screen_layout(id));" +
                "CREATE TABLE screen_layout_timing (day integer DEFAULT NULL, hour int NOT NULL, screen_layout integer NOT NULL);" +
                "ALTER TABLE playing ADD panel_item_id integer DEFAULT 1;" +
                "ALTER TABLE playing ADD FOREIGN KEY (playlist) REFERENCES playlist(id);" +
                "ALTER TABLE item ADD properties varchar(1023);");
        // The timing rows can only be inserted after screen_layout_timing has been created by the
        // script above.
        addScreenLayoutTimingData(conn);
    }

    /**
     * Creates every table in its current shape in one script, including the default key actions,
     * so a new database needs none of the column checks. It creates neither screen_layout_timing
     * nor playing, so checkOldTimingTables finds nothing to convert on such a database.
     * grabber_data.clear_folder has no default here, so every insert must give it a value.
     */
    private static void createTables(Connection conn) throws SQLException {
        DBUtils.process(conn,
                "CREATE TABLE item (" +
                        "   id integer PRIMARY KEY AUTO_INCREMENT, file_name varchar(1023) NOT NULL, type integer NOT NULL," +
                        "   description varchar(255) NOT NULL, properties varchar(1023)); " +
                        "CREATE TABLE playlist (" +
                        "   id integer PRIMARY KEY AUTO_INCREMENT," +
                        "   name varchar(255) NOT NULL," +
                        "   music INT default 0 NOT NULL," +
                        "   number integer," +
                        "   action varchar(255) NOT NULL," +
                        "   linked_item_id bigint," +
                        "   properties varchar(1023)," +
                        "   FOREIGN KEY (linked_item_id) REFERENCES item(id)); " +
                        "CREATE TABLE content (" +
                        "   playlist integer NOT NULL, item integer NOT NULL, position integer NOT NULL, length integer NOT NULL," +
                        "   FOREIGN KEY (playlist) REFERENCES playlist(id), FOREIGN KEY (item) REFERENCES item(id)); " +
                        "CREATE TABLE grabber_data (" +
                        "   id integer PRIMARY KEY AUTO_INCREMENT, file_name varchar(255), url varchar(255), clear_folder boolean NOT NULL); " +
                        "CREATE TABLE user (" +
                        "   id integer PRIMARY KEY AUTO_INCREMENT, name varchar(50) NOT NULL, username varchar(50) NOT NULL," +
                        "   password varchar(128) NOT NULL, homeDir varchar(50) NOT NULL, role varchar(15) NOT NULL); " +
                        "CREATE TABLE file_data (" +
                        "   id integer PRIMARY KEY AUTO_INCREMENT," +
                        "   file_name varchar(255) NOT NULL," +
                        "   start_when bigint," +
                        "   delete_when bigint," +
                        "   time_from time," +
                        "   time_to time," +
                        "   sync_code varchar(255)," +
                        "   action varchar(8000)); " +
                        "CREATE TABLE rss_server_message (" +
                        "   id integer PRIMARY KEY AUTO_INCREMENT, title varchar(255) NOT NULL, description varchar(255) NOT NULL," +
                        "   start_when bigint, end_when bigint);" +
                        "CREATE TABLE screen_layout (" +
                        "   id integer PRIMARY KEY AUTO_INCREMENT, name varchar(50) NOT NULL, rotation varchar(255) NOT NULL," +
                        "   interval real NOT NULL, screen_saver boolean NOT NULL DEFAULT FALSE, power_off boolean NOT NULL DEFAULT FALSE); " +
                        "CREATE TABLE panel_item (" +
                        "   id integer PRIMARY KEY AUTO_INCREMENT, screen_layout_id integer NOT NULL, name varchar(150) NOT NULL," +
                        "   display_id varchar(255)," +
                        "   background_color varchar(20) NOT NULL, x FLOAT4 NOT NULL, y FLOAT4 NOT NULL, height FLOAT4 NOT NULL," +
                        "   width FLOAT4 NOT NULL, main_panel boolean NOT NULL, animation_type varchar(30) NOT NULL, animation_length integer NOT NULL," +
                        "   display_order integer NOT NULL DEFAULT 0, properties varchar(1023), FOREIGN KEY (screen_layout_id) REFERENCES screen_layout(id));" +
                        "CREATE TABLE screen_layout_schedule (" +
                        "   id bigint PRIMARY KEY AUTO_INCREMENT, " +
                        "   screen_layout_id bigint NOT NULL, " +
                        "   time_from time NOT NULL, time_to time NOT NULL, " +
                        "   monday boolean NOT NULL, tuesday boolean NOT NULL, wednesday boolean NOT NULL, thursday boolean NOT NULL, " +
                        "   friday boolean NOT NULL, saturday boolean NOT NULL, sunday boolean NOT NULL, " +
                        "   recurrence_interval tinyint NOT NULL, index_in_month tinyint NOT NULL, " +
                        "   date_from date, date_to date, " +
                        "   priority tinyint NOT NULL, " +
                        "  FOREIGN KEY (screen_layout_id) REFERENCES screen_layout(id));" +
                        "CREATE TABLE playlist_schedule (" +
                        "   id bigint PRIMARY KEY AUTO_INCREMENT, " +
                        "   playlist_id bigint NOT NULL, panel_item_id bigint, " +
                        "   time_from time NOT NULL, time_to time, " +
                        "   monday boolean NOT NULL, tuesday boolean NOT NULL, wednesday boolean NOT NULL, thursday boolean NOT NULL, " +
                        "   friday boolean NOT NULL, saturday boolean NOT NULL, sunday boolean NOT NULL, " +
                        "   recurrence_interval tinyint NOT NULL, index_in_month tinyint NOT NULL, " +
                        "   date_from date, date_to date, " +
                        "   priority tinyint NOT NULL, " +
                        "  FOREIGN KEY (playlist_id) REFERENCES playlist(id), " +
                        "FOREIGN KEY (panel_item_id) REFERENCES panel_item(id));" +
                        "CREATE TABLE key_action (" +
                        "   id int PRIMARY KEY," +
                        "   action_down varchar(255) NOT NULL," +
                        "   action_up varchar(255)," +
                        "   properties varchar(1023));" +
                        getDefaultKeyActions()
        );
    }

    /**
     * Picks the key action rows by the os.name system property: a lower-cased name containing
     * "win" gets the first list, and every other name gets the second. Each row's id is the
     * primary key, and the ids within each list are distinct. The SQL ends with a semicolon so it
     * can follow the CREATE TABLE key_action statement in the same script. properties carries
     * parameters such as 'number=3'.
     */
    private static String getDefaultKeyActions() {
        if (System.getProperty("os.name").toLowerCase().contains("win")) {
            return "INSERT INTO key_action (id, action_down, action_up, properties) VALUES " +
                    "(70, 'TOGGLE_FULLSCREEN', null, null)," + // F
                    "(76, 'ROTATE_SCREEN_LAYOUT', null, null)," + // L
                    "(227, 'NEXT_ITEM', null, null)," + // Keypad right
                    "(39, 'NEXT_ITEM', null, null)," + // Cursor right
                    "(226, 'PREVIOUS_ITEM', null, null)," + // Keypad left
                    "(37, 'PREVIOUS_ITEM', null, null)," + // Cursor left
                    "(73, 'SHOW_INFO', null, null)," + // I
                    "(72, 'SHOW_HELP', null, null)," + // H
                    "(112, 'SHOW_HELP', null, null)," + // F1
                    "(66, 'BEEP', null, null)," + // B
                    "(96, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=0')," + // Numpad 0
                    "(97, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=1')," + // Numpad 1
                    "(98, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=2')," + // Numpad 2
                    "(99, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=3')," + // Numpad 3
                    "(100, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=4')," + // Numpad 4
                    "(101, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=5')," + // Numpad 5
                    "(102, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=6')," + // Numpad 6
                    "(103, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=7')," + // Numpad 7
                    "(104, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=8')," + // Numpad 8
                    "(105, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=9')," + // Numpad 9
                    "(48, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=0')," + // Keyboard 0
                    "(49, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=1')," + // Keyboard 1
                    "(50, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=2')," + // Keyboard 2
                    "(51, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=3')," + // Keyboard 3
                    "(52, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=4')," + // Keyboard 4
                    "(53, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=5')," + // Keyboard 5
                    "(54, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=6')," + // Keyboard 6
                    "(55, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=7')," + // Keyboard 7
                    "(56, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=8')," + // Keyboard 8
                    "(57, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=9')," + // Keyboard 9
                    "(10, 'OPEN_LEFT_MENU', null, null)," + // Enter
                    "(32, 'OPEN_LEFT_MENU', null, null)," + // Space
                    "(415, 'RESUME', null, null)," + // MediaPlay
                    "(424, 'PREVIOUS_ITEM', null, null)," + // MediaPrevious
                    "(425, 'NEXT_ITEM', null, null)," + // MediaNext
                    "(82, 'RELOAD_APP', null, null)," + // R
                    "(19, 'PAUSE', null, null);"; // Pause
        } // End of Windows
        // Only this list sets action_up: its last row gives one action on key down and another on
        // key up. It also maps three keys to playlist numbers 10 to 12 and two keys to
        // CHANGE_CONTENT_LENGTH with diff of 1 and -1.
        return "INSERT INTO key_action (id, action_down, action_up, properties) VALUES " +
                "(47, 'SHOW_ANDROID_WIFI_SETTINGS', null, null)," + // S
                "(32, 'SHOW_ANDROID_DISPLAY_SETTINGS', null, null)," + // D
                "(34, 'TOGGLE_FULLSCREEN', null, null)," + // F
                "(40, 'ROTATE_SCREEN_LAYOUT', null, null)," + // L
                "(22, 'NEXT_ITEM', null, null)," + // Cursor right
                "(4, 'NEXT_ITEM', null, null)," + // Back
                "(21, 'PREVIOUS_ITEM', null, null)," + // Cursor left
                "(37, 'SHOW_INFO', null, null)," + // I
                "(83, 'SHOW_INFO', null, null)," + // Notification
                "(92, 'CHANGE_CONTENT_LENGTH', null, 'diff=1')," +
                "(93, 'CHANGE_CONTENT_LENGTH', null, 'diff=-1')," +
                "(131, 'SHOW_HELP', null, null)," + // F1
                "(36, 'SHOW_HELP', null, null)," + // H
                "(62, 'SHOW_HELP', null, null)," + // Space
                "(23, 'SHOW_HELP', null, null)," + // DPAD center
                "(29, 'SHOW_BASIC_SETTINGS', null, null)," + // A
                "(51, 'SHOW_ADVANCED_SETTINGS', null, null)," + // W
                "(30, 'BEEP', null, null)," + // B
                "(63, 'DELETE_LAST_FILE', null, null)," + // Sym
                "(7, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=0')," + // Keyboard 0
                "(8, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=1')," + // Keyb 1
                "(9, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=2')," +
                "(10, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=3')," +
                "(11, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=4')," +
                "(12, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=5')," +
                "(13, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=6')," +
                "(14, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=7')," +
                "(15, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=8')," +
                "(16, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=9')," + // Keyb 9
                "(140, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=10')," + // F10
                "(141, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=11')," +
                "(142, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=12')," +
                "(111, 'OPEN_LEFT_MENU', null, null)," + // ESC
                "(66, 'OPEN_LEFT_MENU', null, null)," + // ENTER
                "(160, 'OPEN_LEFT_MENU', null, null)," + // Numpad enter
                "(20, 'OPEN_LEFT_MENU', null, null)," + // Cursor down
                "(46, 'RELOAD_APP', null, null)," + // R
                "(127, 'PAUSE', null, null)," + // Pause
                "(126, 'RESUME', null, null)," + // Play
                "(85, 'PAUSE_OR_RESUME', null, null)," + // Play/Pause toggle
                "(87, 'NEXT_ITEM', null, null)," + // Next
                "(88, 'PREVIOUS_ITEM', null, null)," + // Prev
                "(89, 'PREVIOUS_ITEM', null, null)," + // Rewind
                "(90, 'NEXT_ITEM', null, null)," + // Fastforward
                "(19, 'PAUSE', 'RESUME', null);"; // Cursor up
    }

    /**
     * Fills the old timing table with one row per day and hour, 7 × 24 = 168 rows, each pointing
     * at screen layout 0. The VALUES list has no column names, so it depends on the column order
     * day, hour, screen_layout from createPanelItemTable. For day 0 and hour 5 the builder appends
     * "(0, 5, 0), ".
     */
    private static void addScreenLayoutTimingData(Connection conn) throws SQLException {
        StringBuilder builder = new StringBuilder("INSERT INTO screen_layout_timing VALUES ");
        for (int i = 0;i < 7;i++) {
            for (int j = 0;j < 24;j++) {
                builder.append("(").append(i).append(", ").append(j).append(", 0), ");
            }
        }
        // Every row is followed by ", ", so the last two characters are cut off before the
        // statement runs.
        DBUtils.process(conn, builder.substring(0, builder.length() - 2));
    }
}
