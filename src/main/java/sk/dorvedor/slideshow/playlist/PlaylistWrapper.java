package sk.dorvedor.slideshow.playlist;

import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.MusicType;

/**
 * Wrapper for the playlist entity.
 *
 * Offers further functionality, that is not related to database.
 *
 */
public abstract class PlaylistWrapper {

    /**
     * True, if this playlist was set and first item started.
     */
    private boolean started;

    public boolean isStarted() {
        return started;
    }

    /**
     * One-way: started is never reset, so a wrapper instance starts only once.
     */
    public void setStarted() {
        this.started = true;
    }

    /**
     * Returns the type of music that should be played when this playlist is
     * displayed.
     *
     * @return
     */
    public abstract MusicType getMusic();

    /**
     * Gets name of this playlist.
     *
     * @return
     */
    public abstract String getName();

    /**
     * Returns id of this playlist.
     *
     * @return
     */
    public abstract Long getId();

    /**
     * Code for syncing other slideshow instances.
     *
     * Returns null if wrapper doesn't support syncing.
     *
     * @return
     */
    public abstract String getSyncCode();

    /**
     * Get {@link sk.dorvedor.slideshow.playlist.PlaylistWrapper.NextItem NextItem}
     * object with next item in the playlist.
     *
     * @param forward 1 for next item, 0 for this current, -1 for previous
     * @return next item, can return null
     */
    public abstract NextItem getNext(int forward);

    /**
     * Returns true if this playlist should still be played.
     *
     * @return false if another playlist should be resolved
     */
    public abstract boolean shouldStillPlay();

    /**
     * True, if this playlist is in error state.
     *
     * @return true if this playlist has an error
     */
    public abstract boolean hasError();

    /**
     * Value object for returning more values.
     */
    public static class NextItem {

        private final Item item;
        /**
         * Display length of the item, taken from the playlist content or, for
         * InfiniteItemPlaylistWrapper, from its settable length.
         */
        private final int length;
        /**
         * Index times 1000 for entity playlists; always 0 for InfiniteItemPlaylistWrapper.
         */
        private final int position;

        /**
         * Package-private, so only wrappers in this package create items.
         */
        NextItem(Item item, int length, int position) {
            this.item = item;
            this.length = length;
            this.position = position;
        }

        public Item getItem() {
            return item;
        }

        public int getLength() {
            return length;
        }

        public int getPosition() {
            return position;
        }

    }

}
