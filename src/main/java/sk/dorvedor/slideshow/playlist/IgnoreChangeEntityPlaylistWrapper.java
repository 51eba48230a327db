package sk.dorvedor.slideshow.playlist;

import sk.dorvedor.slideshow.database.entity.Playlist;

/**
 * Wrapper for entity playlist that is not affected by schedule.
 *
 * It loops until it has no item to play.
 *
 */
public class IgnoreChangeEntityPlaylistWrapper extends EntityPlaylistWrapper {

    private boolean finished;

    public IgnoreChangeEntityPlaylistWrapper(Playlist playlist) {
        // Panel id 0 and a fixed priority; the schedule is never consulted.
        super(0, playlist, NO_OVERRIDE_PRIORITY);
    }

    @Override
    public NextItem getNext(int forward) {
        NextItem result = super.getNext(forward);
        // A null result or null item ends the playlist for good, because finished is never reset.
        if (result == null || result.getItem() == null) {
            finished = true;
        }
        return result;
    }

    @Override
    public boolean shouldStillPlay() {
        return !finished;
    }

}
