/*
 * Shows one item endlessly. Every getNext returns the same item with the current length and
 * position 0, whatever forward is, and shouldStillPlay is always true, so the wrapper stays until
 * something replaces it. The name comes from the item description; there is no id or sync code.
 * setLength changes the length that later getNext calls report.
 */
package sk.dorvedor.slideshow.playlist;

import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.MusicType;

/**
 * Wrapper for showing the same Item for infinite time.
 *
 */
public class InfiniteItemPlaylistWrapper extends PlaylistWrapper {

    private final Item item;
    private final MusicType musicType;
    private int length;

    public InfiniteItemPlaylistWrapper(Item item, MusicType musicType, int length) {
        this.item = item;
        this.musicType = musicType;
        this.length = length;
    }

    @Override
    public MusicType getMusic() {
        return musicType;
    }

    @Override
    public String getName() {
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

    @Override
    public NextItem getNext(int forward) {
        // Forward is ignored; a fresh NextItem carries whatever length is set at call time.
        return new NextItem(item, length, 0);
    }

    @Override
    public boolean shouldStillPlay() {
        return true;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    @Override
    public boolean hasError() {
        return false;
    }

    @Override
    public String toString() {
        return "InfiniteItemPlaylistWrapper{" + "item=" + item + '}';
    }
}
