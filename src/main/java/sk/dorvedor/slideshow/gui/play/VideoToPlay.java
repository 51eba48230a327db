/*
 * Plays the video file named by the content. On screen it goes through ShowHelper, with audio and
 * subtitle track ids taken from the item's properties; as sound it goes through the music player.
 * prepare hands ShowHelper the same file, track ids and PlayId object as play, ahead of display.
 * The PlayId object carries the play id, the position and the item's sync code, falling back to
 * the playlist's.
 */
package sk.dorvedor.slideshow.gui.play;

import java.util.Map;

import sk.dorvedor.slideshow.gui.ShowHelper;
import sk.dorvedor.slideshow.item.CantShowException;
import sk.dorvedor.slideshow.music.MusicPlayer;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Container for video that can be displayed in <code>ShowHelper</code>.
 */
public class VideoToPlay extends ToPlay {

    @Override
    public void play(ShowHelper showHelper) throws CantShowException {
        showHelper.showVideo(getContent(), getMusicType(), resolveDescTextConfig(),
                getTrackId("audioTrackId"), getTrackId("subtitleTrackId"), getPlayIdObject());
    }

    @Override
    public void play(MusicPlayer musicPlayer) throws CantShowException {
        musicPlayer.playFile(getContent(), getPlayId());
    }

    @Override
    public int getLength() {
        // The stored length is ignored, and every video lasts the VIDEO_TIMEOUT user setting.
        return UserSettings.VIDEO_TIMEOUT.getInteger();
    }

    @Override
    public void prepare(ShowHelper showHelper) {
        showHelper.prepareVideo(getContent(), getTrackId("audioTrackId"),
                getTrackId("subtitleTrackId"), getPlayIdObject());
    }

    @Override
    public String toString() {
        return "Video{"
                + "content='"
                + getContent()
                + '\''
                + ", position='"
                + getPosition()
                + '\''
                + ", playId="
                + getPlayId()
                + '}';
    }

    /**
     * Returns null when the property map is null or the value is missing or empty, and that null
     * is passed on to ShowHelper; "2" gives 2, and a non-numeric value throws
     * NumberFormatException.
     */
    private Integer getTrackId(String property) {
        Map<String, String> properties = getItem().getProperties();
        if (properties == null) {
            return null;
        }
        String string = properties.get(property);
        if (string != null && !string.isEmpty()) {
            return Integer.parseInt(string);
        }
        return null;
    }
}
