/*
 * Stores screen_layout_schedule rows, each tying a screen layout id to a time window, weekday
 * flags, an optional date range, a priority and recurrence fields. This class reads and writes
 * only screen_layout_id itself; the other columns are mapped by the base class through
 * mapRsToScheduleInternal and mapItemToStatementInternal. It uses the same setDataSource and
 * getInstance singleton as the other DAOs. getLayoutForDateTime picks the layout for a moment: SQL
 * filters by time, weekday and dates and sorts by priority, then recurrence is checked in Java
 * with ScheduleResolver. Every write method clears the imported config hash in SystemSettings.
 */
package sk.dorvedor.slideshow.database.dao;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.entity.ScreenLayoutSchedule;
import sk.dorvedor.slideshow.schedule.ScheduleResolver;
import sk.dorvedor.slideshow.settings.SystemSettings;

public class ScreenLayoutScheduleDao extends AbstractScheduleDao {

    private static final Logger LOG = LoggerFactory.getLogger(ScreenLayoutScheduleDao.class);
    /**
     * Null until setDataSource runs; each call replaces it.
     */
    private static ScreenLayoutScheduleDao INSTANCE;

    public static void setDataSource(DataSource ds) {
        INSTANCE = new ScreenLayoutScheduleDao(ds);
    }

    protected ScreenLayoutScheduleDao(DataSource ds) {
        super(ds, "screen_layout_schedule");
    }

    public static ScreenLayoutScheduleDao getInstance() {
        return INSTANCE;
    }

    /**
     * Sorted by descending priority, then descending id, the same order getLayoutForDateTime uses
     * to choose among matching rows.
     */
    public List<ScreenLayoutSchedule> getAll() throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (PreparedStatement st = conn.prepareStatement("SELECT id, screen_layout_id, time_from, time_to, monday, tuesday, wednesday, thursday, friday, saturday, sunday, date_from, date_to, priority, recurrence_interval, index_in_month FROM screen_layout_schedule ORDER BY priority DESC, id DESC")) {
                try (ResultSet rs = st.executeQuery()) {
                    List<ScreenLayoutSchedule> result = new ArrayList<>();
                    while (rs.next()) {
                        result.add(mapRsToSchedule(rs));
                    }
                    return result;
                }
            }
        }
    }

    /**
     * Schedules of one layout in id order; empty list when it has none.
     */
    public List<ScreenLayoutSchedule> getAllForLayout(int layoutId) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (PreparedStatement st = conn.prepareStatement("SELECT id, screen_layout_id, time_from, time_to, monday, tuesday, wednesday, thursday, friday, saturday, sunday, date_from, date_to, priority, recurrence_interval, index_in_month FROM screen_layout_schedule WHERE screen_layout_id = ? ORDER BY id")) {
                st.setInt(1, layoutId);
                try (ResultSet rs = st.executeQuery()) {
                    List<ScreenLayoutSchedule> result = new ArrayList<>();
                    while (rs.next()) {
                        result.add(mapRsToSchedule(rs));
                    }
                    return result;
                }
            }
        }
    }

    /**
     * ScreenLayoutDao.delete calls this before removing the layout row, so no schedule is left
     * pointing at a deleted layout.
     */
    public void deleteAllForLayout(int layoutId) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (PreparedStatement st = conn.prepareStatement("DELETE FROM screen_layout_schedule WHERE screen_layout_id = ?")) {
                st.setInt(1, layoutId);
                st.executeUpdate();
            }
        }
        SystemSettings.setImportedConfigHash(null);
    }

    /**
     * Removes every schedule with the priority, across all layouts.
     */
    public void deleteAllWithPriority(int priority) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (PreparedStatement st = conn.prepareStatement("DELETE FROM screen_layout_schedule WHERE priority = ?")) {
                st.setInt(1, priority);
                st.executeUpdate();
            }
        }
        SystemSettings.setImportedConfigHash(null);
    }

    /**
     * Makes the whole table match the list. Entries without an id are inserted, entries with an id
     * are updated, and each stored id not in the list is deleted, whatever layout it belongs to.
     * Example: stored ids 1, 2, 3 and a list holding id 2 plus a new entry give 2 updated, one row
     * inserted, and 1 and 3 deleted. An empty list deletes every row.
     */
    public void updateAll(List<ScreenLayoutSchedule> schedules) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (PreparedStatement updateSt = conn.prepareStatement("UPDATE screen_layout_schedule SET screen_layout_id = ?, time_from = ?, time_to = ?, monday = ?, tuesday = ?, wednesday = ?, thursday = ?, friday = ?, saturday = ?, sunday = ?, date_from = ?, date_to = ?, priority = ?, recurrence_interval = ?, index_in_month = ? WHERE id = ?");
                    PreparedStatement createSt = conn.prepareStatement("INSERT INTO screen_layout_schedule (screen_layout_id, time_from, time_to, monday, tuesday, wednesday, thursday, friday, saturday, sunday, date_from, date_to, priority, recurrence_interval, index_in_month) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                    PreparedStatement deleteSt = conn.prepareStatement("DELETE FROM screen_layout_schedule WHERE id = ?");
                    PreparedStatement selectSt = conn.prepareStatement("SELECT id FROM screen_layout_schedule")) {
                // Ids currently stored; those not in the given list get deleted
                List<Long> currentIds = new ArrayList<>();
                // The ids are read before any insert, so rows created in the loop are never in
                // currentIds and are not deleted.
                try (ResultSet rs = selectSt.executeQuery()) {
                    while (rs.next()) {
                        currentIds.add(rs.getLong("id"));
                    }
                }

                for (ScreenLayoutSchedule schedule : schedules) {
                    if (schedule.getId() == null) {
                        createInternal(createSt, schedule);
                    } else {
                        updateInternal(updateSt, schedule);
                        currentIds.remove(schedule.getId());
                    }
                }

                // The rest should be deleted
                for (Long id : currentIds) {
                    // Deletes happen only after every insert and update has run.
                    deleteInternal(deleteSt, id);
                }
            }
        }
        LOG.info("Updated screen layout schedules (count={})", schedules.size());
        SystemSettings.setImportedConfigHash(null);
    }

    /**
     * The insert statement has no id column, so every entry becomes a new row even if it already
     * carries an id.
     */
    public void insertAll(List<ScreenLayoutSchedule> schedules) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (PreparedStatement createSt = conn.prepareStatement("INSERT INTO screen_layout_schedule (screen_layout_id, time_from, time_to, monday, tuesday, wednesday, thursday, friday, saturday, sunday, date_from, date_to, priority, recurrence_interval, index_in_month) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                for (ScreenLayoutSchedule schedule : schedules) {
                    createInternal(createSt, schedule);
                }
            }
        }
        LOG.info("Inserted screen layout schedules (count={})", schedules.size());
        SystemSettings.setImportedConfigHash(null);
    }

    /**
     * Single-entry form of insertAll.
     */
    public void insert(ScreenLayoutSchedule schedule) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (PreparedStatement createSt = conn.prepareStatement("INSERT INTO screen_layout_schedule (screen_layout_id, time_from, time_to, monday, tuesday, wednesday, thursday, friday, saturday, sunday, date_from, date_to, priority, recurrence_interval, index_in_month) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                createInternal(createSt, schedule);
            }
        }
        LOG.info("Added screen layout schedule");
        SystemSettings.setImportedConfigHash(null);
    }

    /**
     * Returns layout id when the layout is valid on some timing
     */
    public Integer getLayoutForDateTime(LocalDateTime dateTime) throws SQLException {
        // Converted with the inherited toTime and toDate so they can be bound as SQL time and date
        // values.
        Time time = toTime(dateTime.toLocalTime());
        Date date = toDate(dateTime.toLocalDate());
        // Builds the weekday column name from the enum, for example WEDNESDAY to "wednesday".
        // Locale.US keeps the lowercasing independent of the default locale, which could otherwise
        // change the 'I' in "FRIDAY". Only the seven enum names can reach the SQL text.
        String dayOfWeek = dateTime.getDayOfWeek().name().toLowerCase(Locale.US);
        try (Connection conn = ds.getConnection()) {
            // Both time bounds are inclusive, so a window matches only when time_from is not after
            // time_to; the date bounds are each optional.
            try (PreparedStatement st = conn.prepareStatement("SELECT id, screen_layout_id, time_from, time_to, monday, tuesday, wednesday, thursday, friday, saturday, sunday, date_from, date_to, priority, recurrence_interval, index_in_month FROM screen_layout_schedule WHERE time_from <= ? AND time_to >= ? AND " + dayOfWeek + " = TRUE AND (date_from IS NULL OR date_from <= ?) AND (date_to IS NULL OR date_to >= ?) ORDER BY priority DESC, id DESC")) {
                st.setTime(1, time);
                st.setTime(2, time);
                st.setDate(3, date);
                st.setDate(4, date);
                try (ResultSet rs = st.executeQuery()) {
                    while (rs.next()) {
                        ScreenLayoutSchedule schedule = mapRsToSchedule(rs);
                        // A row with index_in_month 0 and recurrence_interval 1 is accepted
                        // without further checks; any other row must also pass
                        // ScheduleResolver.isScheduleInDay for the date. The first accepted row
                        // wins, so a priority 5 row beats a matching priority 1 row, and among
                        // equal priorities the higher id wins.
                        if ((schedule.getIndexInMonth() == 0 && schedule.getRecurrenceInterval() == 1) || ScheduleResolver.isScheduleInDay(schedule, dateTime.toLocalDate())) {
                            return (int) schedule.getScreenLayoutId();
                        }
                    }
                    // No row passed the filters and the recurrence check.
                    return null;
                }
            }
        }
    }

    /**
     * Distinct ids of layouts that have at least one schedule; empty set when the table is empty.
     */
    public Set<Integer> getAllLayouts() throws SQLException {
        try (Connection conn = ds.getConnection()) {
            try (PreparedStatement st = conn.prepareStatement("SELECT distinct screen_layout_id FROM screen_layout_schedule")) {
                try (ResultSet rs = st.executeQuery()) {
                    Set<Integer> result = new HashSet<>();
                    while (rs.next()) {
                        result.add(rs.getInt(1));
                    }
                    return result;
                }
            }
        }
    }

    // ----------------------
    // Utility methods
    private void createInternal(PreparedStatement st, ScreenLayoutSchedule schedule) throws SQLException {
        mapItemToStatement(st, schedule);
        st.executeUpdate();
    }

    private void updateInternal(PreparedStatement st, ScreenLayoutSchedule schedule) throws SQLException {
        mapItemToStatement(st, schedule);
        // The update statement's placeholders 1 to 15 follow the same column order as the insert,
        // so one mapping fills both; placeholder 16 is the WHERE id.
        st.setLong(16, schedule.getId());
        st.executeUpdate();
    }

    private void deleteInternal(PreparedStatement st, Long id) throws SQLException {
        st.setLong(1, id);
        st.executeUpdate();
    }

    private ScreenLayoutSchedule mapRsToSchedule(ResultSet rs) throws SQLException {
        ScreenLayoutSchedule schedule = new ScreenLayoutSchedule();
        // screen_layout_id is read here; the base class fills every other field.
        schedule.setScreenLayoutId(rs.getLong("screen_layout_id"));
        mapRsToScheduleInternal(rs, schedule);
        return schedule;
    }

    private void mapItemToStatement(PreparedStatement st, ScreenLayoutSchedule schedule) throws SQLException {
        // Parameter 1 is screen_layout_id in both the insert and the update statements; the base
        // class binds the parameters after it.
        st.setLong(1, schedule.getScreenLayoutId());
        mapItemToStatementInternal(st, schedule);
    }

}
