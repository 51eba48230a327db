/*
 * Runs the audio playlist on its own ItemThread. The player is made on that thread in onStart,
 * each item is handed to it in play, and pause, resume and stop are passed on to it.
 */
package sk.dorvedor.slideshow.gui;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.gui.play.ToPlay;
import sk.dorvedor.slideshow.item.CantShowException;
import sk.dorvedor.slideshow.music.MusicPlayer;

/**
 * Item thread of the background audio: plays the scheduled audio playlist in a
 * {@link MusicPlayer}.
 */
public class AudioItemThread extends ItemThread {

    /**
     * Created on the thread, so the player library loads only when audio starts.
     */
    private volatile MusicPlayer musicPlayer;

    public AudioItemThread() {
        super("AudioItemThread");
    }

    @Override
    protected void onStart() {
        // If making the player fails with a runtime or linkage error, ItemThread.run logs it and
        // the thread ends before playing anything.
        musicPlayer = PlatformDependentFactory.getMusicPlayer(this);
    }

    @Override
    protected void play(ToPlay toPlay) throws CantShowException {
        toPlay.play(musicPlayer);
    }

    @Override
    protected void onPause() {
        // Reads the volatile field once, because pause and resume are called on other threads and
        // can come before onStart has set it.
        MusicPlayer tempMusicPlayer = musicPlayer;
        if (tempMusicPlayer != null) {
            tempMusicPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        MusicPlayer tempMusicPlayer = musicPlayer;
        if (tempMusicPlayer != null) {
            tempMusicPlayer.resume();
        }
    }

    @Override
    protected void onStop() {
        MusicPlayer tempMusicPlayer = musicPlayer;
        if (tempMusicPlayer != null) {
            tempMusicPlayer.stop();
        }
    }

}
