package sk.dorvedor.slideshow.gui.play;

import sk.dorvedor.slideshow.gui.ShowHelper;
import sk.dorvedor.slideshow.item.CantShowException;
import sk.dorvedor.slideshow.music.MusicPlayer;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Sound file - plays in the music player.
 */
public class AudioToPlay extends ToPlay {

    @Override
    public void play(ShowHelper showHelper) throws CantShowException { // NOSONAR
        // Audio goes only to the music player, and this panel path always throws.
        throw new CantShowException("Audio can't be played in panel");
    }

    @Override
    public void play(MusicPlayer musicPlayer) throws CantShowException {
        musicPlayer.playFile(getContent(), getPlayId());
    }

    /**
     * Media duration is unknown here, so the configured video timeout becomes the slot length.
     */
    @Override
    public int getLength() {
        // Get length from settings as we don't know duration of a media
        return UserSettings.VIDEO_TIMEOUT.getInteger();
    }

    @Override
    public String toString() {
        return "Audio{"
                + "content='" + getContent() + '\''
                + ", position='" + getPosition() + '\''
                + '}';
    }

}
