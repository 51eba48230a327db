/*
 * Plays one audio file or URL at a time through vlcj, with video output turned off. Each new play
 * releases the previous player and creates a fresh one, unless the same URI is still playing, in
 * which case playback continues untouched. Every play is tagged with a play id. When that play
 * finishes or fails, its event listener passes the id to itemThread.interruptIfPlayId. Optionally,
 * starting music also mutes the other audio. The static beep() uses a separate, reused player to
 * play a bundled sound.
 */
package sk.dorvedor.slideshow.music;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.VolumeHolder;
import sk.dorvedor.slideshow.gui.GuiCreatorImpl;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.settings.UserSettings;

import uk.co.caprica.vlcj.factory.MediaPlayerFactory;
import uk.co.caprica.vlcj.media.callback.nonseekable.NonSeekableInputStreamMedia;
import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter;

public class MusicPlayerImpl implements MusicPlayer {
    private static final Logger LOG = LoggerFactory.getLogger(MusicPlayerImpl.class);
    /**
     * One factory is shared by every instance and by beep(); "--no-video" stops VLC from opening a
     * video output for audio.
     */
    private static final MediaPlayerFactory mediaPlayerFactory = new MediaPlayerFactory("--no-video");

    /**
     * Created on the first beep() and then reused for every later beep; it is never released here.
     */
    private static MediaPlayer beepMediaPlayer;

    private MediaPlayer mediaPlayer;
    private final ItemThread itemThread;
    /**
     * Set in play() and cleared in stop(); stop() can also run from the task submitted in the
     * error handler, hence volatile.
     */
    private volatile String lastUri;
    private int playId;

    public MusicPlayerImpl(ItemThread itemThread) {
        this.itemThread = itemThread;
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.status().isPlaying();
    }

    @Override
    public void stop() {
        if (mediaPlayer != null) {
            // Stops playback and then releases the native player. Clearing both fields makes the
            // next play create a new player and keeps the same-URI check from matching stale
            // state.
            mediaPlayer.controls().stop();
            mediaPlayer.release();
            mediaPlayer = null;
            lastUri = null;
        }
    }

    @Override
    public void playFile(String fileName, int playId) {
        play(fileName, playId);
    }

    @Override
    public void playUrl(String url, int playId) {
        play(url, playId);
    }

    private void play(String toPlay, int tempPlayId) {
        // Stop previous player or dont play the same thing again
        if (mediaPlayer != null) {
            // Same URI still playing: playback is not restarted, only the new id is adopted. For
            // example, if a.mp3 is playing under id 4 and a.mp3 is requested with id 5, it keeps
            // playing, and its listener still reports id 4.
            if (mediaPlayer.status().isPlaying() && toPlay.equals(lastUri)) {
                this.playId = tempPlayId;
                return;
            }
            // A different URI, or a player that is paused or has ended, is torn down before the
            // replacement is created.
            stop();
        }

        // Now create a new media player instance
        mediaPlayer = mediaPlayerFactory.mediaPlayers().newMediaPlayer();
        // The listener captures this play's id, so events from this player are reported with the
        // id it was started under.
        mediaPlayer.events().addMediaPlayerEventListener(new MediaPlayerEventListener(toPlay, tempPlayId));
        // The VolumeHolder flag makes this mute happen once, not on every new track.
        if (UserSettings.MUTE_VIDEO_FOR_AUDIO_PLAYLIST.getBoolean() && !VolumeHolder.isMuted()) {
            LOG.trace("Muting other audio");
            VolumeHolder.setMuted(true);
            GuiCreatorImpl.getInstance().mute();
        }
        lastUri = toPlay;

        // Set volume
        mediaPlayer.audio().setVolume(100);

        this.playId = tempPlayId;
        mediaPlayer.media().play(toPlay);
    }

    @Override
    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.controls().pause();
        }
    }

    @Override
    public void resume() {
        if (mediaPlayer != null) {
            mediaPlayer.controls().play();
        }
    }

    @Override
    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            // VLC reports time as a long in milliseconds, cast to int here; -1 means no player
            // exists.
            return (int) mediaPlayer.status().time(); // in ms
        }
        return -1;
    }

    @Override
    public int getDuration() {
        if (mediaPlayer != null) {
            return (int) mediaPlayer.status().length(); // in ms
        }
        return -1;
    }

    public static void beep() {
        // Opens a new stream on each call; the media callback below hands it to VLC and closes it
        // when VLC is done.
        InputStream beepStream = MusicPlayerImpl.class.getClassLoader().getResourceAsStream("beep.mp3");

        if (beepMediaPlayer == null) {
            beepMediaPlayer = mediaPlayerFactory.mediaPlayers().newMediaPlayer();
        }

        beepMediaPlayer.audio().setVolume(100);
        // Non-seekable callback media lets VLC read the resource as a stream; a size of 0 tells it
        // the length is unknown.
        beepMediaPlayer.media().play(new NonSeekableInputStreamMedia() {

            @Override
            protected InputStream onOpenStream() {
                return beepStream;
            }

            @Override
            protected void onCloseStream(InputStream inputStream) throws IOException {
                beepStream.close();
            }

            @Override
            protected long onGetSize() {
                return 0;
            }
        });
    }

    private class MediaPlayerEventListener extends MediaPlayerEventAdapter {
        private final String toPlay;
        private final int tempPlayId;

        public MediaPlayerEventListener(String toPlay, int tempPlayId) {
            this.toPlay = toPlay;
            this.tempPlayId = tempPlayId;
        }

        @Override
        public void finished(MediaPlayer mediaPlayer) {
            itemThread.interruptIfPlayId(tempPlayId);
        }

        @Override
        public void error(MediaPlayer mediaPlayer) {
            LOG.warn("Can't play music file '{}'", toPlay);
            // vlcj event callbacks must not call back into the player directly, so the cleanup is
            // queued with submit. The identity check keeps an error from an older player from
            // stopping a newer one.
            mediaPlayer.submit(() -> {
                if (MusicPlayerImpl.this.mediaPlayer == mediaPlayer) {
                    MusicPlayerImpl.this.stop();
                }
                itemThread.interruptIfPlayId(tempPlayId);
            });
        }
    }
}
