/*
 * Converts schedule rows between JDBC column values and AbstractSchedule fields for subclasses
 * that add their own queries on top of AbstractDao. Reading calls mapRsToScheduleInternal on a
 * ResultSet already moved to a row. Writing calls mapItemToStatementInternal, which binds
 * parameters 2 to 15. The static helpers convert between java.sql Time or Date and java.time
 * values.
 */
package sk.dorvedor.slideshow.database.dao;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalTime;

import javax.sql.DataSource;

import sk.dorvedor.slideshow.database.entity.AbstractSchedule;

/**
 * Covers the deprecated Time and Date getters and constructors used by the conversion helpers.
 */
@SuppressWarnings("deprecation")
public abstract class AbstractScheduleDao extends AbstractDao {

    public AbstractScheduleDao(DataSource ds, String tableName) {
        super(ds, tableName);
    }

    protected static LocalTime toLocalTime(Time time) {
        if (time == null) {
            return null;
        }
        return LocalTime.of(time.getHours(), time.getMinutes(), time.getSeconds());
    }

    protected static LocalDate toLocalDate(Date date) {
        // java.sql.Date counts years from 1900 and months from zero, so month 0 becomes 1,
        // January, and 1900 is added to the year.
        return LocalDate.of(date.getYear() + 1900, date.getMonth() + 1, date.getDate());
    }

    protected static Time toTime(LocalTime time) {
        // Seconds are dropped, so 08:30:45 is stored as 08:30:00. A null time would throw here.
        return new Time(time.getHour(), time.getMinute(), 0); //Ignore seconds
    }

    protected static Date toDate(LocalDate date) {
        return new Date(date.getYear() - 1900, date.getMonthValue() - 1, date.getDayOfMonth());
    }

    protected void mapRsToScheduleInternal(ResultSet rs, AbstractSchedule schedule) throws SQLException {
        schedule.setId(rs.getLong("id"));
        schedule.setTimeFrom(toLocalTime(rs.getTime("time_from")));
        schedule.setTimeTo(toLocalTime(rs.getTime("time_to")));
        schedule.setMonday(rs.getBoolean("monday"));
        schedule.setTuesday(rs.getBoolean("tuesday"));
        schedule.setWednesday(rs.getBoolean("wednesday"));
        schedule.setThursday(rs.getBoolean("thursday"));
        schedule.setFriday(rs.getBoolean("friday"));
        schedule.setSaturday(rs.getBoolean("saturday"));
        schedule.setSunday(rs.getBoolean("sunday"));
        Date dateFrom = rs.getDate("date_from");
        // wasNull is checked so that a NULL column leaves the date unset instead of reaching
        // toLocalDate, which would throw on null.
        if (!rs.wasNull()) {
            schedule.setDateFrom(toLocalDate(dateFrom));
        }
        Date dateTo = rs.getDate("date_to");
        if (!rs.wasNull()) {
            schedule.setDateTo(toLocalDate(dateTo));
        }
        schedule.setPriority(rs.getInt("priority"));
        schedule.setRecurrenceInterval(rs.getInt("recurrence_interval"));
        schedule.setIndexInMonth(rs.getInt("index_in_month"));
    }

    protected void mapItemToStatementInternal(PreparedStatement st, AbstractSchedule schedule) throws SQLException {
        // Parameter 1 is not bound here, so the caller's statement must set it. timeFrom is
        // converted without a null check, unlike timeTo, so it must be present.
        st.setTime(2, toTime(schedule.getTimeFrom()));
        if (schedule.getTimeTo() == null) {
            st.setNull(3, Types.TIME);
        } else {
            st.setTime(3, toTime(schedule.getTimeTo()));
        }
        st.setBoolean(4, schedule.isMonday());
        st.setBoolean(5, schedule.isTuesday());
        st.setBoolean(6, schedule.isWednesday());
        st.setBoolean(7, schedule.isThursday());
        st.setBoolean(8, schedule.isFriday());
        st.setBoolean(9, schedule.isSaturday());
        st.setBoolean(10, schedule.isSunday());
        if (schedule.getDateFrom() != null) {
            st.setDate(11, toDate(schedule.getDateFrom()));
        } else {
            st.setNull(11, Types.DATE);
        }
        if (schedule.getDateTo() != null) {
            st.setDate(12, toDate(schedule.getDateTo()));
        } else {
            st.setNull(12, Types.DATE);
        }
        st.setInt(13, schedule.getPriority());
        st.setInt(14, schedule.getRecurrenceInterval());
        st.setInt(15, schedule.getIndexInMonth());
    }

}
