/*
 * Identifies one play of an item and optionally links it to others for synchronisation. Equality
 * of PlayId uses only the numeric id, while the inner SyncKey compares position and sync code and
 * ignores the id, so plays at the same position with the same sync code match across different
 * ids.
 */
package sk.dorvedor.slideshow.gui.play;

import java.util.Objects;

/**
 * Play identifier.
 */
public class PlayId {

    private final int playId;
    private final int position;
    private final String syncCode;

    /**
     * Position 0 and no sync code, so getSyncKey returns null.
     */
    public PlayId(int playId) {
        this.playId = playId;
        this.position = 0;
        this.syncCode = null;
    }

    public PlayId(int playId, int position, String syncCode) {
        this.playId = playId;
        this.position = position;
        this.syncCode = syncCode;
    }

    public int getPlayId() {
        return playId;
    }

    /**
     * Returns a new key on each call, but keys compare by value, so they work as map keys.
     */
    public SyncKey getSyncKey() {
        if (syncCode != null) {
            return new SyncKey();
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PlayId playId1 = (PlayId) o;
        // Position and sync code are ignored, so two plays with the same id are equal even if
        // their sync data differ.
        return playId == playId1.playId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(playId);
    }

    @Override
    public String toString() {
        return playId + "," + position + "," + syncCode;
    }

    public class SyncKey {

        private PlayId getPlayId() {
            return PlayId.this;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            SyncKey that = (SyncKey) o;
            // Compares the enclosing instances' data, not the ids.
            return position == that.getPlayId().position && Objects.equals(syncCode, that.getPlayId().syncCode);
        }

        @Override
        public int hashCode() {
            return Objects.hash(position, syncCode);
        }

    }

}
