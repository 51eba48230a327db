package sk.dorvedor.slideshow.gui.video;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.image.ImageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.gui.image.ResizableImageView;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Consumer;

import uk.co.caprica.vlcj.factory.MediaPlayerFactory;
import uk.co.caprica.vlcj.log.LogLevel;
import uk.co.caprica.vlcj.log.NativeLog;
import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter;
import uk.co.caprica.vlcj.player.base.StatusApi;
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer;

/**
 * Wrapper view for video player.
 */
public class VideoViewWrapper {

    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(VideoViewWrapper.class);

    /**
     * VLC factory
     */
    private final MediaPlayerFactory mediaPlayerFactory;

    /**
     * VLC logger
     */
    private final NativeLog nativeLog;

    /**
     * Two media players that are used for preloading videos
     */
    private final EmbeddedMediaPlayer[] mediaPlayer = new EmbeddedMediaPlayer[2];

    /**
     * Index of current {@link #mediaPlayer} and videoView
     */
    private volatile int currentIndex = 0;

    /**
     * Two ImageView that are used for preloading videos
     */
    private final ImageView[] videoImageView = new ImageView[2];

    /**
     * Callback when an error occurs during video processing
     */
    private Consumer<Integer> onErrorListener;

    /**
     * Callback when video finishes
     */
    private Consumer<Integer> onCompletionListener;

    /**
     * Callback when video ready to play
     */
    private Consumer<Long> onPreparedListener;

    /**
     * PlayId which is currently played
     */
    private Integer lastPlayId;

    /**
     * PlayId which is currently prepared
     */
    private Integer nextPlayId;

    /**
     * Length of the prepared video, stored until it starts playing
     */
    private Long nextLength;

    /**
     * Creates instance
     */
    public VideoViewWrapper() {
        // Caching and extra options are read from settings once, so changes need a new instance.
        mediaPlayerFactory = new MediaPlayerFactory(getVlcOptions());

        videoImageView[0] = new ResizableImageView();
        videoImageView[1] = new ResizableImageView();
        videoImageView[0].setVisible(false);
        videoImageView[1].setVisible(false);

        nativeLog = mediaPlayerFactory.application().newLog();
        nativeLog.setLevel(LogLevel.WARNING);
        // Only warnings and worse reach this listener, and they are logged at trace.
        nativeLog.addLogListener((level, module, file, line, name, header, id, message) -> LOG.trace("VLC {}: {}", level, message));

        mediaPlayer[0] = mediaPlayerFactory.mediaPlayers().newEmbeddedMediaPlayer();
        // Each player renders into its own view. The views alternate between playing and
        // preloading, and currentIndex marks the playing one.
        mediaPlayer[0].videoSurface().set(new FxImageViewVideoSurface(videoImageView[0]));
        mediaPlayer[0].events().addMediaPlayerEventListener(new MediaPlayerEventListener(0));

        mediaPlayer[1] = mediaPlayerFactory.mediaPlayers().newEmbeddedMediaPlayer();
        mediaPlayer[1].videoSurface().set(new FxImageViewVideoSurface(videoImageView[1]));
        mediaPlayer[1].events().addMediaPlayerEventListener(new MediaPlayerEventListener(1));
    }

    public int getDuration() {
        // Length is in milliseconds, truncated to int.
        return (int) mediaPlayer[currentIndex].status().length();
    }

    public int getCurrentPosition() {
        StatusApi status = mediaPlayer[currentIndex].status();
        // Position is a fraction from 0 to 1. Example: 0.25 of a 120000 ms video gives 30000 ms.
        return (int) (status.position() * status.length());
    }

    public void mute() {
        mediaPlayer[currentIndex].audio().setMute(true);
    }

    public void unMute() {
        mediaPlayer[currentIndex].audio().setMute(false);
    }

    public void setVolume(int volume) {
        mediaPlayer[currentIndex].audio().setVolume(volume);
    }

    public void pause() {
        mediaPlayer[currentIndex].controls().setPause(true);
    }

    public void resume() {
        mediaPlayer[currentIndex].controls().setPause(false);
    }

    public void stopPlayback() {
        mediaPlayer[0].controls().stop();
        mediaPlayer[1].controls().stop();
        videoImageView[0].setVisible(false);
        videoImageView[0].setImage(null);
        videoImageView[1].setVisible(false);
        videoImageView[1].setImage(null);
        // Clearing this makes a later play() with the same id load the path again instead of using
        // the stopped player.
        nextPlayId = null;
    }

    public Node[] getViews() {
        return videoImageView;
    }

    /**
     * Prepares video to be played
     *
     * @param path Path to video.
     * @param audioTrackId Track index
     * @param subtitleTrackIndex Subtitle track index
     * @param playId Video playId
     */
    public void prepareNext(final String path, final Integer audioTrackId, final Integer subtitleTrackIndex, final Integer playId) {
        // Preloads on the idle player, so the current video keeps playing.
        int nextIndex = currentIndex == 0 ? 1 : 0;
        mediaPlayer[nextIndex].controls().stop();
        videoImageView[nextIndex].setImage(null);
        // Reset so a length from the previous media is never reported; lengthChanged from the new
        // media fills it.
        nextLength = null;

        // Set info about video
        nextPlayId = playId;

        // Resize and run the video
        videoImageView[nextIndex].resize(0, 0);
        // The "start-paused" option loads the media without starting it; play() starts it later
        // through controls().play().
        mediaPlayer[nextIndex].media().play(path, "start-paused");

        if (audioTrackId != null) {
            mediaPlayer[nextIndex].audio().setTrack(audioTrackId);
        }
        if (subtitleTrackIndex != null) {
            mediaPlayer[nextIndex].subpictures().setTrack(subtitleTrackIndex);
        }
    }

    /**
     * Plays desired video
     *
     * @param path Path to video. Will be ignored if it was already prepared
     * @param volume Volume
     * @param audioTrackId Audio track index
     * @param subtitleTrackIndex Subtitle track index
     * @param playId Video playId
     */
    public void play(final String path, final int volume, Integer audioTrackId, Integer subtitleTrackIndex, final Integer playId) {
        // The prepared player is used only when playId matches the last prepareNext. A null playId
        // always loads the path again.
        if (playId != null && playId.equals(nextPlayId)) {
            final int nextIndex = (currentIndex == 0) ? 1 : 0;
            // Check if prepared media is playable
            if (mediaPlayer[nextIndex].status().isPlayable()) {
                // Set info about video
                lastPlayId = playId;
                nextPlayId = null;

                // Display prepared video
                videoImageView[nextIndex].setVisible(true);
                // The volume is scaled by 100 for VLC. Example: 1 becomes 100.
                mediaPlayer[nextIndex].audio().setVolume(volume * 100);
                mediaPlayer[nextIndex].controls().play();

                // Update info about prepared video
                if (onPreparedListener != null && nextLength != null) {
                    onPreparedListener.accept(nextLength);
                }
                nextLength = null;
                // Switched only after playback starts. Until then, events from this player are
                // still treated as coming from the idle one.
                currentIndex = nextIndex;

                // Return because video is already playing
                return;
            } else {
                // Stop currently preparing video if its not playable
                mediaPlayer[nextIndex].controls().stop();
                // An unplayable preload is discarded, and the path is loaded below on the current
                // player.
                videoImageView[nextIndex].setImage(null);
            }
        }

        // Must be stopped to avoid showing video in second ImageView
        stopPlayback();

        // Resize and run the video
        videoImageView[currentIndex].resize(0, 0);
        // stopPlayback above has hidden both views and cleared nextPlayId, so only the current
        // player shows anything.
        lastPlayId = playId;
        videoImageView[currentIndex].setVisible(true);
        mediaPlayer[currentIndex].audio().setVolume(volume * 100);
        // Starts immediately, without "start-paused".
        mediaPlayer[currentIndex].media().play(path);
        if (audioTrackId != null) {
            mediaPlayer[currentIndex].audio().setTrack(audioTrackId);
        }
        if (subtitleTrackIndex != null) {
            mediaPlayer[currentIndex].subpictures().setTrack(subtitleTrackIndex);
        }

        nextLength = null;
    }

    public void setOnErrorListener(final Consumer<Integer> onErrorListener) {
        this.onErrorListener = onErrorListener;
    }

    public void setOnCompletionListener(final Consumer<Integer> onCompletionListener) {
        this.onCompletionListener = onCompletionListener;
    }

    public void setOnPreparedListener(final Consumer<Long> onPreparedListener) {
        this.onPreparedListener = onPreparedListener;
    }

    public void destroy() {
        mediaPlayer[0].release();
        mediaPlayer[1].release();
        nativeLog.release();
        mediaPlayerFactory.release();
    }

    /**
     * Inner event listener
     */
    public class MediaPlayerEventListener extends MediaPlayerEventAdapter {

        /**
         * Index of the media player and image view this listener belongs to
         */
        private final int index;

        public MediaPlayerEventListener(final int index) {
            this.index = index;
        }

        @Override
        public void finished(final MediaPlayer mediaPlayer) {
            if (index == currentIndex) {
                // Only the playing player reports completion. The listener is called without a
                // null check, so it must be set before playback.
                onCompletionListener.accept(lastPlayId);
            }
        }

        @Override
        public void error(final MediaPlayer mediaPlayer) {
            // Errors while preloading are only logged; play() later finds that media unplayable
            // and falls back to loading the path.
            if (index == currentIndex) {
                LOG.warn("Can't play video");
                onErrorListener.accept(lastPlayId);
            } else {
                LOG.warn("Can't prepare video");
            }
        }

        @Override
        public void lengthChanged(final MediaPlayer mediaPlayer, final long newLength) {
            // Lengths from the playing player go straight to the listener. Those from the
            // preloading one wait in nextLength until play().
            if (index == currentIndex) {
                if (onPreparedListener != null) {
                    onPreparedListener.accept(newLength);
                }
            } else {
                // Prepared but not played yet
                nextLength = newLength;
            }
        }

        @Override
        public void mediaPlayerReady(final MediaPlayer mp) {
            // VLC events arrive off the JavaFX thread, so the other player's view is changed
            // through Platform.runLater.
            final int indexToStop = (index == 0) ? 1 : 0;
            Platform.runLater(() -> {
                // Stop old playback from other index, unless it now holds a prepared video
                videoImageView[indexToStop].setVisible(false);
                if (nextPlayId == null || indexToStop == currentIndex) {
                    mediaPlayer[indexToStop].controls().stop();
                    videoImageView[indexToStop].setImage(null);
                }
            });
        }

    }

    /**
     * @return VLC options
     */
    private static List<String> getVlcOptions() {
        final List<String> result = new ArrayList<>();
        final Integer bufferMs = UserSettings.VIDEO_STREAM_BUFFERING.getInteger();
        if (bufferMs != null) {
            // The same buffer in milliseconds is used for both network and live caching.
            result.add("--network-caching=" + bufferMs);
            result.add("--live-caching=" + bufferMs);
        }
        // Each ";"-separated entry of the setting becomes a separate VLC option.
        result.addAll(Arrays.asList(UserSettings.VLC_SETTINGS.getString().split(";")));
        return result;
    }

}
