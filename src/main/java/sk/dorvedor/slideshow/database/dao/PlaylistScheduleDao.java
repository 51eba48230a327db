package sk.dorvedor.slideshow.database.dao;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.entity.PlaylistSchedule;
import sk.dorvedor.slideshow.schedule.ScheduleResolver;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * DAO for manipulation with playlist schedules.
 *
 * @see PlaylistSchedule
 * @see AbstractScheduleDao
 */
public class PlaylistScheduleDao extends AbstractScheduleDao {

    private static final Logger LOG = LoggerFactory.getLogger(PlaylistScheduleDao.class);
    /**
     * Stays null until setDataSource is called, so getInstance returns null before that; each
     * setDataSource call replaces the instance.
     */
    private static PlaylistScheduleDao INSTANCE;

    public static void setDataSource(DataSource ds) {
        INSTANCE = new PlaylistScheduleDao(ds);
    }

    protected PlaylistScheduleDao(DataSource ds) {
        super(ds, "playlist_schedule");
    }

    public static PlaylistScheduleDao getInstance() {
        return INSTANCE;
    }

    /**
     * Get all playlist schedules assigned to given panel item.
     *
     * @param panelItemId ID of panel item
     * @return List of all playlist schedules related to given panel item, sorted first by it's priority in descending
     * order (with highest priority on first place), then by start time in ascending order, and then by ID in descending
     * order.
     * @throws SQLException If SQL error occurs
     */
    public List<PlaylistSchedule> getAllForPanel(Integer panelItemId) throws SQLException {
        // SQL "= ?" never matches NULL, so a null panelItemId switches to "IS NULL" and the
        // statement then has no placeholder. Rows come back ordered by priority descending, then
        // time_from ascending, then id descending.
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement(
                        "SELECT id, playlist_id, panel_item_id, time_from, time_to, monday, tuesday, wednesday, thursday, friday, saturday, sunday, date_from, date_to, "
                        + "priority, recurrence_interval, index_in_month "
                        + "FROM playlist_schedule WHERE "
                        + (panelItemId != null ? "panel_item_id = ?" : "panel_item_id IS NULL")
                        + " ORDER BY priority DESC, time_from ASC, id DESC")) {

            // Placeholder 1 exists only in the non-null variant of the query, so binding it
            // otherwise would fail.
            if (panelItemId != null) {
                st.setLong(1, panelItemId);
            }

            try (ResultSet rs = st.executeQuery()) {
                List<PlaylistSchedule> result = new ArrayList<>();
                while (rs.next()) {
                    result.add(mapRsToSchedule(rs));
                }
                return result;
            }
        }
    }

    /**
     * Delete all schedules related to given panel item.
     *
     * @param panelItemId ID of panel item
     * @throws SQLException If SQL error occurs
     */
    public void deleteAllForPanel(Long panelItemId) throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("DELETE FROM playlist_schedule WHERE "
                        + (panelItemId != null ? "panel_item_id = ?" : "panel_item_id IS NULL"))) {

            if (panelItemId != null) {
                st.setLong(1, panelItemId);
            }

            st.executeUpdate();
        }
        // Runs only after the delete succeeded; if the statement throws, the imported config hash
        // is left as it was.
        SystemSettings.setImportedConfigHash(null);
    }

    /**
     * Update all playlist schedules related to given panel item.
     *
     * @param schedules List of schedules
     * @param panelItemId ID of panel item
     * @throws SQLException If SQL error occurs
     */
    public void updateAll(List<PlaylistSchedule> schedules, Long panelItemId) throws SQLException {
        // Makes the panel's stored rows match the list: schedules without an ID are inserted,
        // those with an ID are updated, and the panel's rows missing from the list are deleted. An
        // empty list deletes every row of the panel.
        try (Connection conn = ds.getConnection();
                PreparedStatement updateSt = conn.prepareStatement(
                        "UPDATE playlist_schedule SET playlist_id = ?, time_from = ?, time_to = ?, monday = ?, tuesday = ?, "
                        + "wednesday = ?, thursday = ?, friday = ?, saturday = ?, sunday = ?, date_from = ?, date_to = ?, "
                        + "priority = ?, recurrence_interval = ?, index_in_month = ?, panel_item_id = ? WHERE id = ?");
                PreparedStatement createSt = conn.prepareStatement(
                        "INSERT INTO playlist_schedule (playlist_id, time_from, time_to, monday, tuesday, wednesday, "
                        + "thursday, friday, saturday, sunday, date_from, date_to, priority, recurrence_interval, "
                        + "index_in_month, panel_item_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                PreparedStatement deleteSt = conn.prepareStatement("DELETE FROM playlist_schedule WHERE id = ?");
                PreparedStatement selectSt = conn.prepareStatement(
                        "SELECT id FROM playlist_schedule WHERE "
                        + (panelItemId != null ? "panel_item_id = ?" : "panel_item_id IS NULL"))) {

            // Collected before any insert, so rows created in the loop below are never in this
            // list and never deleted.
            List<Long> currentIds = new ArrayList<>();

            if (panelItemId != null) {
                selectSt.setLong(1, panelItemId);
            }

            try (ResultSet rs = selectSt.executeQuery()) {
                while (rs.next()) {
                    currentIds.add(rs.getLong("id"));
                }
            }

            for (PlaylistSchedule schedule : schedules) {
                if (schedule.getId() == null) {
                    createInternal(createSt, schedule);
                } else {
                    updateInternal(updateSt, schedule);
                    // getId() is a Long, so this is List.remove(Object) and removes the matching
                    // value. An ID not in the panel's rows is simply not found, and that row is
                    // still updated. The panel written by the update comes from the schedule
                    // object, not from panelItemId.
                    currentIds.remove(schedule.getId());
                }
            }
            // Whatever is left belonged to the panel but was not in the list.
            for (Long id : currentIds) {
                deleteInternal(deleteSt, id);
            }
        }
        LOG.info("Updated playlist schedules (count={}) for panelItemId={}", schedules.size(), panelItemId);
        SystemSettings.setImportedConfigHash(null);  //Invalidate item
    }

    /**
     * Insert new playlist schedule to DB.
     *
     * @param schedule Schedule to be created, it's ID will be ignored
     * @return Generated ID of new playlist schedule
     * @throws SQLException If SQL error occurs
     */
    public long insert(PlaylistSchedule schedule) throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement createSt = conn.prepareStatement(
                        "INSERT INTO playlist_schedule (playlist_id, time_from, time_to, monday, tuesday, wednesday, "
                        + "thursday, friday, saturday, sunday, date_from, date_to, priority, recurrence_interval, "
                        + "index_in_month, panel_item_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            createInternal(createSt, schedule);
            try (ResultSet rs = createSt.getGeneratedKeys()) {
                // The new row's ID is read from column 1 of the generated keys.
                rs.next();
                long id = rs.getLong(1);
                LOG.info("Added playlist schedule id={}", id);
                SystemSettings.setImportedConfigHash(null); //Invalidate item
                return id;
            }
        }
    }

    /**
     * Get playlist ID and it's priority playing at given time.
     *
     * @param dateTime Day and time at which to search for playing playlist
     * @param panelItemId ID of panel item
     * @return Couple with playlist ID and it's priority, or couple with nulls if
     * there is no such playlist found
     * @throws SQLException If SQL error occurs
     */
    public Couple<Long, Integer> getPlaylistForDateTime(LocalDateTime dateTime, Integer panelItemId) throws SQLException {
        Time time = toTime(dateTime.toLocalTime());
        Date date = toDate(dateTime.toLocalDate());
        String dayOfWeek = dateTime.getDayOfWeek().name().toLowerCase(Locale.US);

        // Both time bounds are inclusive, and rows with a NULL time_to never match here. With
        // equal priority, the higher (newer) ID sorts first.
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement(
                        "SELECT id, playlist_id, panel_item_id, time_from, time_to, monday, tuesday, wednesday, thursday, friday, saturday, sunday, date_from, date_to, "
                        + "priority, recurrence_interval, index_in_month "
                        + "FROM playlist_schedule WHERE time_from <= ? AND time_to >= ? AND " + dayOfWeek + " = TRUE AND (date_from IS NULL OR date_from <= ?) "
                        + "AND (date_to IS NULL OR date_to >= ?) "
                        + (panelItemId != null ? "AND panel_item_id = ? " : "AND panel_item_id IS NULL ")
                        + "ORDER BY priority DESC, id DESC")) {

            // Bind order follows the placeholders: time twice, date twice, then the panel only
            // when the query has that placeholder.
            st.setTime(1, time);
            st.setTime(2, time);
            st.setDate(3, date);
            st.setDate(4, date);
            if (panelItemId != null) {
                st.setInt(5, panelItemId);
            }

            // The first row that also applies on this calendar day wins, so the ORDER BY decides
            // between overlapping schedules.
            return resolveScheduleFromResultSet(st, dateTime.toLocalDate());
        }
    }

    /**
     * Get playlist ID and it's priority playing at given time, chosen
     * from schedules having fixed starting time and no end time.
     *
     * @param dateTime Day and time at which to search for playing playlist
     * @param panelItemId ID of panel item
     * @param minPriority Minimal priority needed to have a chance to choose
     * playlist to be played
     * @return Couple with playlist ID and it's priority, or couple with nulls if
     * there is no such playlist found
     * @throws SQLException If SQL error occurs
     */
    public Couple<Long, Integer> getPlaylistForDateTimeOnce(LocalDateTime dateTime, Integer panelItemId, int minPriority) throws SQLException {
        // Matches only schedules whose time_from equals this exact time and which have no time_to,
        // at priority minPriority or higher.
        Time time = toTime(dateTime.toLocalTime());
        Date date = toDate(dateTime.toLocalDate());
        String dayOfWeek = dateTime.getDayOfWeek().name().toLowerCase(Locale.US);

        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement(
                        "SELECT id, playlist_id, panel_item_id, time_from, time_to, monday, tuesday, wednesday, thursday, friday, saturday, sunday, date_from, date_to, "
                        + "priority, recurrence_interval, index_in_month "
                        + "FROM playlist_schedule WHERE time_from = ? AND time_to IS NULL AND " + dayOfWeek + " = TRUE AND priority >= ?"
                        + "AND (date_from IS NULL OR date_from <= ?) "
                        + "AND (date_to IS NULL OR date_to >= ?) "
                        + (panelItemId != null ? "AND panel_item_id = ? " : "AND panel_item_id IS NULL ")
                        + "ORDER BY priority DESC, id DESC")) {

            st.setTime(1, time);
            st.setInt(2, minPriority);
            st.setDate(3, date);
            st.setDate(4, date);
            if (panelItemId != null) {
                st.setInt(5, panelItemId);
            }

            return resolveScheduleFromResultSet(st, dateTime.toLocalDate());
        }
    }

    /**
     * Copy all playlist schedules from one panel item to another one.
     *
     * @param originalPanelId Panel from where schedules should be copied
     * @param newPanelId Panel to which schedules should be copied
     * @throws SQLException If SQL error occurs
     */
    public void copyBetweenPanels(Long originalPanelId, Long newPanelId) throws SQLException {
        // INSERT ... SELECT copies every row in one statement, and the copies get new IDs. Both
        // IDs are unboxed by setLong, so neither may be null; a null source panel could not match
        // "= ?" anyway.
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement(
                        // language=sql
                        "INSERT INTO playlist_schedule (playlist_id, time_from, time_to, monday, tuesday, wednesday, "
                        + "thursday, friday, saturday, sunday, date_from, date_to, priority, recurrence_interval, "
                        + "index_in_month, panel_item_id) "
                        + "SELECT playlist_id, time_from, time_to, monday, tuesday, wednesday, thursday, friday, saturday, "
                        + "sunday, date_from, date_to, priority, recurrence_interval, index_in_month, ? "
                        + "FROM playlist_schedule WHERE panel_item_id = ?")) {
            // Placeholder 1 is the value written into panel_item_id, and placeholder 2 is the
            // WHERE filter on the source panel.
            st.setLong(1, newPanelId);
            st.setLong(2, originalPanelId);
            st.executeUpdate();
        }
        SystemSettings.setImportedConfigHash(null); //Invalidate item
    }

    /**
     * Check whether any schedule exists for given playlist.
     *
     * @param playlistId Playlist ID to check
     * @return true if any playlist schedule exists for given playlist
     * @throws SQLException If SQL error occurs
     */
    public boolean isPlaylistUsed(Long playlistId) throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("SELECT id FROM playlist_schedule WHERE playlist_id = ?")) {
            st.setLong(1, playlistId);
            // Only existence matters, so at most one row is fetched.
            st.setMaxRows(1);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * True when at least one schedule points to a playlist whose linked_item_id equals the
     * argument.
     */
    public boolean isLinkedPlaylistUsed(Long linkedItemId) throws SQLException {
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement(
                    "SELECT s.id FROM playlist_schedule s "
                    + "JOIN playlist p ON s.playlist_id = p.ID "
                    + "WHERE p.linked_item_id = ?")) {
            st.setLong(1, linkedItemId);
            st.setMaxRows(1);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Creates the item.
     *
     * @param st Prepared statement to be used for execution
     * @param schedule Playlist schedule to be created
     * @throws SQLException If SQL error occurs
     */
    private void createInternal(PreparedStatement st, PlaylistSchedule schedule) throws SQLException {
        mapItemToStatement(st, schedule);
        st.executeUpdate();
    }

    /**
     * Updates the item.
     *
     * @param st Prepared statement to be used for execution
     * @param schedule Playlist schedule to be updated
     * @throws SQLException If SQL error occurs
     */
    private void updateInternal(PreparedStatement st, PlaylistSchedule schedule) throws SQLException {
        mapItemToStatement(st, schedule);
        // mapItemToStatement fills placeholders 1 and 16; 17 is the WHERE id of the UPDATE. The ID
        // is unboxed, so it must be non-null.
        st.setLong(17, schedule.getId());
        st.executeUpdate();
    }

    /**
     * Deletes the item.
     *
     * @param st Prepared statement to be used for execution
     * @param id ID to be deleted
     * @throws SQLException If SQL error occurs
     */
    private void deleteInternal(PreparedStatement st, Long id) throws SQLException {
        st.setLong(1, id);
        st.executeUpdate();
    }

    /**
     * Map one line from result set to object.
     *
     * @param rs Opened result set
     * @return Mapped playlist schedule
     * @throws SQLException If SQL error occurs
     */
    private PlaylistSchedule mapRsToSchedule(ResultSet rs) throws SQLException {
        PlaylistSchedule schedule = new PlaylistSchedule();
        schedule.setPlaylistId(rs.getLong("playlist_id"));
        // getLong returns 0 for SQL NULL, so wasNull decides whether a schedule with no panel
        // comes back with panelItemId null.
        long panelItemId = rs.getLong("panel_item_id");
        schedule.setPanelItemId(rs.wasNull() ? null : panelItemId);
        mapRsToScheduleInternal(rs, schedule);
        return schedule;
    }

    /**
     * Maps all object fields into given prepared statement parameters.
     *
     * @param st Prepared statement to be used for mapping
     * @param schedule Schedule to be mapped to prepared statement
     * @throws SQLException If SQL error occurs
     */
    private void mapItemToStatement(PreparedStatement st, PlaylistSchedule schedule) throws SQLException {
        // playlistId is unboxed, so it must be non-null. A null panel is written as SQL NULL,
        // which lets the "IS NULL" queries find the row.
        st.setLong(1, schedule.getPlaylistId());
        if (schedule.getPanelItemId() != null) {
            st.setLong(16, schedule.getPanelItemId());
        } else {
            st.setNull(16, Types.BIGINT);
        }
        mapItemToStatementInternal(st, schedule);
    }

    private Couple<Long, Integer> resolveScheduleFromResultSet(
            PreparedStatement st,
            LocalDate today) throws SQLException {
        try (ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                PlaylistSchedule schedule = mapRsToSchedule(rs);
                // A row with indexInMonth 0 and recurrenceInterval 1 is accepted without calling
                // ScheduleResolver. Every other row must also pass isScheduleInDay for the given
                // date.
                if ((schedule.getIndexInMonth() == 0 && schedule.getRecurrenceInterval() == 1) || ScheduleResolver.isScheduleInDay(schedule, today)) {
                    return new Couple<>(schedule.getPlaylistId(), schedule.getPriority());
                }
            }
            // The method never returns null itself; when nothing matches, both parts of the Couple
            // are null.
            return new Couple<>(null, null);
        }
    }
    
    /**
     * Returns null when no row has this ID.
     */
    public PlaylistSchedule get(long id) throws SQLException {
        try (Connection conn = ds.getConnection();
             PreparedStatement st = conn.prepareStatement(
                 "SELECT id, playlist_id, panel_item_id, time_from, time_to, monday, tuesday, wednesday, thursday, friday, " +
                 "saturday, sunday, date_from, date_to, priority, recurrence_interval, index_in_month " +
                 "FROM playlist_schedule WHERE id = ?")) {
            st.setLong(1, id);
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    return mapRsToSchedule(rs);
                }
                return null;
            }
        }
    }

    public void update(PlaylistSchedule schedule) throws SQLException {
        try (Connection conn = ds.getConnection();
             PreparedStatement updateSt = conn.prepareStatement(
                 "UPDATE playlist_schedule SET playlist_id = ?, time_from = ?, time_to = ?, " +
                 "monday = ?, tuesday = ?, wednesday = ?, thursday = ?, friday = ?, saturday = ?, sunday = ?, " +
                 "date_from = ?, date_to = ?, priority = ?, recurrence_interval = ?, index_in_month = ?, " +
                 "panel_item_id = ? WHERE id = ?")) {
            updateInternal(updateSt, schedule);
        }
        LOG.info("Updated playlist schedule id={}", schedule.getId());
        SystemSettings.setImportedConfigHash(null);
    }
}
