/*
 * Plays an empty slot: optionally clears the screen and always stops music, undoing any mute that
 * file playback set on other audio.
 */
package sk.dorvedor.slideshow.gui.play;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.VolumeHolder;
import sk.dorvedor.slideshow.gui.ShowHelper;
import sk.dorvedor.slideshow.music.MusicPlayer;

/**
 * Nothing - optionally clears showHelper and stops music player.
 */
public class NothingToPlay extends ToPlay {

    private static final Logger LOG = LoggerFactory.getLogger(NothingToPlay.class);
    private final boolean clearScreen;

    /**
     * Leaves the current screen untouched when played in the show helper.
     */
    public NothingToPlay() {
        this.clearScreen = false;
    }

    public NothingToPlay(boolean clearScreen) {
        this.clearScreen = clearScreen;
    }

    @Override
    public void play(ShowHelper showHelper) {
        if (clearScreen) {
            showHelper.clearScreen();
        }
    }

    @Override
    public void play(MusicPlayer musicPlayer) {
        // Stops the player whether or not anything is playing.
        musicPlayer.stop();
        // Unmute other audio if is muted for file play
        if (VolumeHolder.isMuted()) {
            LOG.trace("Un-muting other audio");
            // The shared flag is cleared before unmuting so that later checks see audio as not
            // muted.
            VolumeHolder.setMuted(false);
            PlatformDependentFactory.unMuteGuiCreator();
        }
    }

    @Override
    public String toString() {
        return "Nothing{"
                + "position=" + getPosition()
                + ", clearScreen=" + clearScreen
                + '}';
    }

}
