/*
 * Shows the live video input named by the item's "videoInput" property through ShowHelper, reading
 * rotation and mirroring from the same property map, so an item with properties must be set.
 * Mirroring is on only when "mirror" holds "true" in any letter case, and is off when it is
 * absent. The music player always rejects this object.
 */
package sk.dorvedor.slideshow.gui.play;

import sk.dorvedor.slideshow.gui.ShowHelper;
import sk.dorvedor.slideshow.item.CantShowException;
import sk.dorvedor.slideshow.music.MusicPlayer;

/**
 * Container for video input that can be displayed in <code>ShowHelper</code>.
 */
public class VideoInputToPlay extends ToPlay {

    @Override
    public void play(ShowHelper showHelper) throws CantShowException {
        String videoInput = getItem().getProperties().get("videoInput");

        // Get rotation
        String rotationString = getItem().getProperties().get("rotation");
        // A missing or empty rotation means 0, and a non-numeric value throws
        // NumberFormatException rather than CantShowException.
        int rotation = rotationString != null && !rotationString.isEmpty() ? Integer.parseInt(rotationString) : 0;

        // Get mirroring
        boolean mirror = Boolean.parseBoolean(getItem().getProperties().get("mirror"));

        // Show
        showHelper.showVideoInput(videoInput, getMusicType(), rotation, mirror, resolveDescTextConfig(), getPlayId());
    }

    @Override
    public void play(MusicPlayer musicPlayer) throws CantShowException {
        throw new CantShowException("Video input can't be played in music player");
    }

    @Override
    public String toString() {
        return "VideoInput{"
                + "position='"
                + getPosition()
                + '\''
                + '}';
    }
}
