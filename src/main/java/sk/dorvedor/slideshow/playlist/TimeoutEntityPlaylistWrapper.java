/*
 * Plays an entity playlist for a fixed span regardless of its schedule: the constructor fixes a
 * wall-clock deadline and shouldStillPlay compares the current time with it, so once it passes,
 * the scheduled playlist is resolved again.
 */
package sk.dorvedor.slideshow.playlist;

import sk.dorvedor.slideshow.database.entity.Playlist;

/**
 * Wrapper for entity playlist that is not affected by schedule.
 *
 * It loops until the given time passes, then the scheduled playlist is resolved again.
 *
 */
public class TimeoutEntityPlaylistWrapper extends EntityPlaylistWrapper {

    /**
     * Wall-clock deadline in milliseconds.
     */
    private final long timeout;

    public TimeoutEntityPlaylistWrapper(Playlist playlist, int timeoutSeconds) {
        // Panel id 0 and a fixed priority, as for the other manually set wrappers.
        super(0, playlist, NO_OVERRIDE_PRIORITY);
        // The time runs from creation, so 300 s set at 10:00:00 end at 10:05:00.
        this.timeout = System.currentTimeMillis() + timeoutSeconds * 1000L;
    }

    @Override
    public boolean shouldStillPlay() {
        // Strictly before the deadline; because this is wall-clock time, setting the clock moves
        // the end with it.
        return System.currentTimeMillis() < timeout;
    }

}
