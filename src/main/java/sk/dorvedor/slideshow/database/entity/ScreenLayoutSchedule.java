package sk.dorvedor.slideshow.database.entity;

import java.time.LocalTime;

/**
 * Scheduling of screen layout for specific period of time.
 */
public class ScreenLayoutSchedule extends AbstractSchedule {

    /**
     * ID of the screen layout.
     */
    private long screenLayoutId;

    /**
     * Empty constructor.
     */
    public ScreenLayoutSchedule() {
    }

    /**
     * Basic constructor.
     *
     * @param screenLayoutId    screen layout ID
     * @param priority          priority
     */
    public ScreenLayoutSchedule(final long screenLayoutId, final int priority) {
        this.screenLayoutId = screenLayoutId;
        // The defaults make the schedule cover 00:00 to 23:59 on every weekday, the same as
        // PlaylistSchedule.
        setTimeFrom(LocalTime.of(0, 0));
        setTimeTo(LocalTime.of(23, 59));
        setMonday(true);
        setTuesday(true);
        setWednesday(true);
        setThursday(true);
        setFriday(true);
        setSaturday(true);
        setSunday(true);
        setPriority(priority);
    }

    public long getScreenLayoutId() {
        return screenLayoutId;
    }

    public void setScreenLayoutId(final long screenLayoutId) {
        this.screenLayoutId = screenLayoutId;
    }

}
