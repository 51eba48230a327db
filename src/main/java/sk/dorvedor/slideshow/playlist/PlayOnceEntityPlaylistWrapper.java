/*
 * Plays an entity playlist through once and then asks to be replaced. getNext sets finished when
 * no item comes back, or when the returned position is the last index. A single item of type
 * ALPHABETICALLY is handled separately through finishedItem, a three-state flag: null means not
 * armed, false means armed, true means done.
 */
package sk.dorvedor.slideshow.playlist;

import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.enums.ItemType;

/**
 * Wrapper for entity playlist, that should be played just once.
 *
 */
public class PlayOnceEntityPlaylistWrapper extends EntityPlaylistWrapper {

    private boolean finished;
    private Boolean finishedItem;

    public PlayOnceEntityPlaylistWrapper(Playlist playlist) {
        super(0, playlist, NO_OVERRIDE_PRIORITY);
    }

    @Override
    public boolean shouldStillPlay() {
        return !finished && !(Boolean.TRUE.equals(finishedItem));
    }

    @Override
    public NextItem getNext(int forward) {
        // The size is read before moving, and the last-position check below compares against it.
        int size = size();
        NextItem result = super.getNext(forward);
        if (result == null || result.getItem() == null) {
            finished = true;
        } else {
            // For a lone alphabetical item the wrapper does not finish; it arms finishedItem so
            // that a later setFinishedItem call ends playback.
            if (size <= 1 && result.getItem().getType() == ItemType.ALPHABETICALLY) {
                finishedItem = false;
            } else if (getPosition() + 1 >= size) {
                finished = true;
            }
        }
        return result;
    }

    public void setFinishedItem() {
        // Only an armed flag can be completed; while it is null this call does nothing.
        if (finishedItem != null) {
            finishedItem = true;
        }
    }

}
