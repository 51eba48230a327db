/*
 * Holds the fields shared by every kind of schedule, with accessors and no logic of its own, so
 * subclasses add only what is theirs. The fields describe one rule as a whole: a time window
 * within the day, the weekday flags, an optional inclusive date range, how often the rule repeats
 * and which matching day of the month it picks, plus a priority for choosing between overlapping
 * schedules. A new instance has no weekday set, a priority of 0 and weekly recurrence every week.
 */
package sk.dorvedor.slideshow.database.entity;

import java.time.LocalDate;
import java.time.LocalTime;

/**
 * Common data of a schedule: the time of day, the days of week, the optional date range, the
 * recurrence and the priority.
 */
public abstract class AbstractSchedule {

    /**
     * DB ID.
     */
    private Long id;

    /**
     * Start time of the day.
     */
    private LocalTime timeFrom;

    /**
     * End time of the day, may be null.
     */
    private LocalTime timeTo;

    /**
     * Days of week when the schedule applies.
     */
    private boolean monday;
    /**
     * All seven weekday flags start false and are set one by one through the setters.
     */
    private boolean tuesday;
    private boolean wednesday;
    private boolean thursday;
    private boolean friday;
    private boolean saturday;
    private boolean sunday;

    /**
     * First day when the schedule applies, null for no limit.
     */
    private LocalDate dateFrom;

    /**
     * Last day when the schedule applies, null for no limit.
     */
    private LocalDate dateTo;

    /**
     * Priority, a higher one wins.
     */
    private int priority;

    /**
     * Every n-th week (or month when {@link #indexInMonth} is not 0). 1 means every week, the
     * same default as the database column.
     */
    private int recurrenceInterval = 1;

    /**
     * 0 for weekly recurrence, -1 for the last matching day of the month, n > 0 for the n-th
     * matching day of the month.
     */
    private int indexInMonth;

    /**
     * Null until the schedule has been stored.
     */
    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public LocalTime getTimeFrom() {
        return timeFrom;
    }

    /**
     * Set before use: the field comment gives no null meaning for the start time, unlike timeTo.
     */
    public void setTimeFrom(final LocalTime timeFrom) {
        this.timeFrom = timeFrom;
    }

    public LocalTime getTimeTo() {
        return timeTo;
    }

    /**
     * Null is allowed here and means the window has no end time.
     */
    public void setTimeTo(final LocalTime timeTo) {
        this.timeTo = timeTo;
    }

    public boolean isMonday() {
        return monday;
    }

    public void setMonday(final boolean monday) {
        this.monday = monday;
    }

    public boolean isTuesday() {
        return tuesday;
    }

    public void setTuesday(final boolean tuesday) {
        this.tuesday = tuesday;
    }

    public boolean isWednesday() {
        return wednesday;
    }

    public void setWednesday(final boolean wednesday) {
        this.wednesday = wednesday;
    }

    public boolean isThursday() {
        return thursday;
    }

    public void setThursday(final boolean thursday) {
        this.thursday = thursday;
    }

    public boolean isFriday() {
        return friday;
    }

    public void setFriday(final boolean friday) {
        this.friday = friday;
    }

    public boolean isSaturday() {
        return saturday;
    }

    public void setSaturday(final boolean saturday) {
        this.saturday = saturday;
    }

    public boolean isSunday() {
        return sunday;
    }

    public void setSunday(final boolean sunday) {
        this.sunday = sunday;
    }

    public LocalDate getDateFrom() {
        return dateFrom;
    }

    /**
     * Null means the schedule has no first day.
     */
    public void setDateFrom(final LocalDate dateFrom) {
        this.dateFrom = dateFrom;
    }

    public LocalDate getDateTo() {
        return dateTo;
    }

    /**
     * Null means the schedule has no last day.
     */
    public void setDateTo(final LocalDate dateTo) {
        this.dateTo = dateTo;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Stored as given; negative values are accepted too.
     */
    public void setPriority(final int priority) {
        this.priority = priority;
    }

    public int getRecurrenceInterval() {
        return recurrenceInterval;
    }

    /**
     * Stored as given with no range check; for example, 2 with indexInMonth 0 means every second
     * week, and 3 with indexInMonth 2 means the second matching day of every third month.
     */
    public void setRecurrenceInterval(final int recurrenceInterval) {
        this.recurrenceInterval = recurrenceInterval;
    }

    public int getIndexInMonth() {
        return indexInMonth;
    }

    /**
     * For example, -1 with Friday set and an interval of 1 means the last Friday of every month,
     * while 0 switches back to weekly recurrence.
     */
    public void setIndexInMonth(final int indexInMonth) {
        this.indexInMonth = indexInMonth;
    }

}
