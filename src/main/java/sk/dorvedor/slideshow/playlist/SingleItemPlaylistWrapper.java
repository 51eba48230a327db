/*
 * Plays one item as a one-shot playlist. The first getNext marks it played and returns the item at
 * position 0 with the given length; from then on shouldStillPlay is false, so the scheduled
 * playlist can take over. It has no id and no sync code and never reports an error.
 */
package sk.dorvedor.slideshow.playlist;

import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.MusicType;

/**
 * Fake playlist that shows one item once, for the given length, and then lets the scheduled
 * playlist play again.
 *
 */
public class SingleItemPlaylistWrapper extends PlaylistWrapper {

    private final Item item;
    private final int length;
    private final MusicType musicType;
    /**
     * Set by the first getNext; from then on the wrapper asks to be replaced.
     */
    private volatile boolean played;

    public SingleItemPlaylistWrapper(Item item, int length, MusicType musicType) {
        this.item = item;
        this.length = length;
        this.musicType = musicType;
    }

    @Override
    public MusicType getMusic() {
        return musicType;
    }

    @Override
    public String getName() {
        // The item's description serves as the playlist name.
        return item.getDescription();
    }

    @Override
    public Long getId() {
        return null;
    }

    @Override
    public String getSyncCode() {
        return null;
    }

    /**
     * forward is ignored; the one item is returned at position 0 with the length in seconds.
     */
    @Override
    public NextItem getNext(int forward) {
        // Volatile write, so another thread asking shouldStillPlay sees it at once.
        played = true;
        return new NextItem(item, length, 0);
    }

    @Override
    public boolean shouldStillPlay() {
        // Plays until its item has been taken once.
        return !played;
    }

    @Override
    public boolean hasError() {
        return false;
    }

    @Override
    public String toString() {
        return "SingleItemPlaylistWrapper{" + "item=" + item + ", length=" + length + '}';
    }
}
