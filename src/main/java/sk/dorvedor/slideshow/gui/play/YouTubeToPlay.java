/*
 * Plays a YouTube video identified by the content through ShowHelper, adding the item's
 * "preferredQuality" property (which may be null) and the music type. prepare sends the same
 * content, music type and play id ahead of time. Its length comes from the VIDEO_TIMEOUT setting,
 * and the music player always rejects it.
 */
package sk.dorvedor.slideshow.gui.play;

import sk.dorvedor.slideshow.gui.ShowHelper;
import sk.dorvedor.slideshow.item.CantShowException;
import sk.dorvedor.slideshow.music.MusicPlayer;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Container for YouTube video that can be displayed in
 * <code>ShowHelper</code>.
 */
public class YouTubeToPlay extends ToPlay {

    @Override
    public void play(ShowHelper showHelper) throws CantShowException {
        // getItem() must return an item with a property map here.
        showHelper.showYouTube(getContent(),
                getItem().getProperties().get("preferredQuality"), getMusicType(), getPlayId());
    }

    @Override
    public void play(MusicPlayer musicPlayer) throws CantShowException {
        throw new CantShowException("YouTube be played in music player");
    }

    @Override
    public void prepare(ShowHelper showHelper) {
        showHelper.prepareYouTube(getContent(), getMusicType(), getPlayId());
    }

    @Override
    public int getLength() {
        return UserSettings.VIDEO_TIMEOUT.getInteger();
    }

    @Override
    public String toString() {
        return "YouTube{"
                + "content='"
                + getContent()
                + '\''
                + ", position='"
                + getPosition()
                + '\''
                + '}';
    }
}
