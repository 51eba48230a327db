package sk.dorvedor.slideshow.database.entity;

import java.time.LocalTime;

/**
 * Scheduling of playlist for specific period of time.
 */
public class PlaylistSchedule extends AbstractSchedule {

    /**
     * ID of the playlist.
     */
    private long playlistId;

    /**
     * ID of the panel item where this playlist is displayed.
     */
    private Long panelItemId;

    /**
     * Empty constructor.
     */
    public PlaylistSchedule() {
    }

    /**
     * Basic constructor.
     *
     * @param playlistId        playlist ID
     * @param panelItemId       panel item ID
     * @param priority          priority
     */
    public PlaylistSchedule(final long playlistId, final Long panelItemId, final int priority) {
        this.playlistId = playlistId;
        // The panel item ID is boxed and may be null.
        this.panelItemId = panelItemId;
        // The defaults make the schedule cover 00:00 to 23:59 on every weekday. Callers narrow it
        // afterwards with the setters.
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

    public long getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(final long playlistId) {
        this.playlistId = playlistId;
    }

    public Long getPanelItemId() {
        return panelItemId;
    }

    public void setPanelItemId(final Long panelItemId) {
        this.panelItemId = panelItemId;
    }

}
