package sk.dorvedor.slideshow.config.model;

import java.time.LocalDate;
import java.time.LocalTime;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * One schedule entry. All seven weekday flags, priority, timeFrom and playlistId are required; the
 * rest may be absent.
 */
@Root(name = "PlaylistScheduleType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public class PlaylistScheduleType {

    public PlaylistScheduleType() {
    }

    /**
     * Boxed Integer, so an absent attribute reads as null, distinct from an explicit 0. Unboxing
     * without a null check throws.
     */
    @Attribute(name = "recurrenceInterval", required = false)
    private Integer recurrenceInterval;
    /**
     * Each weekday flag is required, so a schedule must list all seven attributes, true or false,
     * or it fails to parse.
     */
    @Attribute(name = "sunday", required = true)
    private boolean sunday;
    /**
     * Optional bounds. dateFrom and dateTo may each be null independently, and no ordering between
     * them is applied here.
     */
    @Attribute(name = "dateFrom", required = false)
    private LocalDate dateFrom;
    @Attribute(name = "dateTo", required = false)
    private LocalDate dateTo;
    @Attribute(name = "monday", required = true)
    private boolean monday;
    @Attribute(name = "thursday", required = true)
    private boolean thursday;
    @Attribute(name = "friday", required = true)
    private boolean friday;
    /**
     * Boxed like recurrenceInterval: null when absent, so check before unboxing.
     */
    @Attribute(name = "indexInMonth", required = false)
    private Integer indexInMonth;
    /**
     * Optional, unlike timeFrom, which is required. getTimeTo may return null while getTimeFrom
     * never does after a parse.
     */
    @Attribute(name = "timeTo", required = false)
    private LocalTime timeTo;
    @Attribute(name = "saturday", required = true)
    private boolean saturday;
    @Attribute(name = "tuesday", required = true)
    private boolean tuesday;
    @Attribute(name = "wednesday", required = true)
    private boolean wednesday;
    /**
     * Required primitive int with no range check.
     */
    @Attribute(name = "priority", required = true)
    private int priority;
    @Attribute(name = "timeFrom", required = true)
    private LocalTime timeFrom;
    /**
     * A long, the same type as PlaylistType.id.
     */
    @Attribute(name = "playlistId", required = true)
    private long playlistId;

    /**
     * Gets the value of the recurrenceInterval property.
     *
     * @return possible object is {@link Integer }
     *
     */
    public Integer getRecurrenceInterval() {
        return recurrenceInterval;
    }

    /**
     * Sets the value of the recurrenceInterval property.
     *
     * @param value allowed object is {@link Integer }
     *
     */
    public void setRecurrenceInterval(Integer value) {
        this.recurrenceInterval = value;
    }

    /**
     * Gets the value of the sunday property.
     *
     */
    public boolean isSunday() {
        return sunday;
    }

    /**
     * Sets the value of the sunday property.
     *
     */
    public void setSunday(boolean value) {
        this.sunday = value;
    }

    /**
     * Gets the value of the dateFrom property.
     *
     */
    public LocalDate getDateFrom() {
        return dateFrom;
    }

    /**
     * Sets the value of the dateFrom property.
     *
     */
    public void setDateFrom(LocalDate value) {
        this.dateFrom = value;
    }

    /**
     * Gets the value of the dateTo property.
     *
     */
    public LocalDate getDateTo() {
        return dateTo;
    }

    /**
     * Sets the value of the dateTo property.
     *
     */
    public void setDateTo(LocalDate value) {
        this.dateTo = value;
    }

    /**
     * Gets the value of the monday property.
     *
     */
    public boolean isMonday() {
        return monday;
    }

    /**
     * Sets the value of the monday property.
     *
     */
    public void setMonday(boolean value) {
        this.monday = value;
    }

    /**
     * Gets the value of the thursday property.
     *
     */
    public boolean isThursday() {
        return thursday;
    }

    /**
     * Sets the value of the thursday property.
     *
     */
    public void setThursday(boolean value) {
        this.thursday = value;
    }

    /**
     * Gets the value of the friday property.
     *
     */
    public boolean isFriday() {
        return friday;
    }

    /**
     * Sets the value of the friday property.
     *
     */
    public void setFriday(boolean value) {
        this.friday = value;
    }

    /**
     * Gets the value of the indexInMonth property.
     *
     * @return possible object is {@link Integer }
     *
     */
    public Integer getIndexInMonth() {
        return indexInMonth;
    }

    /**
     * Sets the value of the indexInMonth property.
     *
     * @param value allowed object is {@link Integer }
     *
     */
    public void setIndexInMonth(Integer value) {
        this.indexInMonth = value;
    }

    /**
     * Gets the value of the timeTo property.
     *
     */
    public LocalTime getTimeTo() {
        return timeTo;
    }

    /**
     * Sets the value of the timeTo property.
     *
     */
    public void setTimeTo(LocalTime value) {
        this.timeTo = value;
    }

    /**
     * Gets the value of the saturday property.
     *
     */
    public boolean isSaturday() {
        return saturday;
    }

    /**
     * Sets the value of the saturday property.
     *
     */
    public void setSaturday(boolean value) {
        this.saturday = value;
    }

    /**
     * Gets the value of the tuesday property.
     *
     */
    public boolean isTuesday() {
        return tuesday;
    }

    /**
     * Sets the value of the tuesday property.
     *
     */
    public void setTuesday(boolean value) {
        this.tuesday = value;
    }

    /**
     * Gets the value of the wednesday property.
     *
     */
    public boolean isWednesday() {
        return wednesday;
    }

    /**
     * Sets the value of the wednesday property.
     *
     */
    public void setWednesday(boolean value) {
        this.wednesday = value;
    }

    /**
     * Gets the value of the priority property.
     *
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Sets the value of the priority property.
     *
     */
    public void setPriority(int value) {
        this.priority = value;
    }

    /**
     * Gets the value of the timeFrom property.
     *
     */
    public LocalTime getTimeFrom() {
        return timeFrom;
    }

    /**
     * Sets the value of the timeFrom property.
     *
     */
    public void setTimeFrom(LocalTime value) {
        this.timeFrom = value;
    }

    /**
     * Gets the value of the playlistId property.
     *
     */
    public long getPlaylistId() {
        return playlistId;
    }

    /**
     * Sets the value of the playlistId property.
     *
     */
    public void setPlaylistId(long value) {
        this.playlistId = value;
    }

}
