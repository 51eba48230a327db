/*
 * Bridges a vlcj media player to a JavaFX ImageView. attach records the player on the shared
 * Renderer, which acts as both the buffer-format callback and the render callback. When VLC
 * negotiates a format, the Renderer picks the visible track size. allocatedBuffers then makes a
 * direct BGRA buffer, wraps it in a PixelBuffer and puts a new WritableImage into the view on the
 * JavaFX thread. For each frame, display copies VLC's bytes into that buffer under a lock and
 * schedules at most one pending refresh; the lock, size and current pixel buffer are shared
 * between VLC's threads and the JavaFX thread.
 */
package sk.dorvedor.slideshow.gui.video;

import java.awt.Dimension;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelBuffer;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;

import uk.co.caprica.vlcj.media.InfoApi;
import uk.co.caprica.vlcj.media.VideoTrackInfo;
import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.embedded.videosurface.CallbackVideoSurface;
import uk.co.caprica.vlcj.player.embedded.videosurface.VideoSurfaceAdapters;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallback;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.RenderCallback;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat;

/**
 * Video surface that renders the picture of a vlcj media player into a JavaFX {@link ImageView}.
 * <p>
 * VLC decodes into native buffers in the RV32 format (BGRA bytes). Each frame is copied into a
 * buffer owned by this surface, which backs a {@link WritableImage} through a {@link PixelBuffer};
 * the image view is then told on the JavaFX thread that the pixels changed. The copy keeps the
 * image valid after VLC frees its buffers, for example when the playback stops.
 * <p>
 * VLC offers the size of the decoded picture, which may include padding lines (for example 1088
 * lines for a 1080 line video); the buffers are made in the visible size of the video track
 * instead, so VLC scales the picture to it and the aspect ratio stays right.
 */
public class FxImageViewVideoSurface extends CallbackVideoSurface {

    private final Renderer renderer;

    public FxImageViewVideoSurface(ImageView imageView) {
        this(new Renderer(imageView));
    }

    private FxImageViewVideoSurface(Renderer renderer) {
        // The same Renderer is passed as both callbacks, so the format it chooses and the frames
        // it receives use one set of fields.
        super(renderer, renderer, true, VideoSurfaceAdapters.getVideoSurfaceAdapter());
        this.renderer = renderer;
    }

    @Override
    public void attach(MediaPlayer mediaPlayer) {
        // The player is stored before super.attach so the renderer can already read its track
        // information when VLC asks for a buffer format.
        renderer.mediaPlayer = mediaPlayer;
        super.attach(mediaPlayer);
    }

    /**
     * Buffer format and render callbacks sharing the picture state.
     */
    private static class Renderer implements BufferFormatCallback, RenderCallback {

        private final ImageView imageView;

        /**
         * The player this surface is attached to, for the size of its video track.
         */
        private volatile MediaPlayer mediaPlayer;

        /**
         * Guards the frame buffer while a frame is copied into it or the buffer is replaced.
         */
        private final Object lock = new Object();

        /**
         * Set while an update of the image waits on the JavaFX thread, so frames coming faster
         * than the screen can take are merged.
         */
        private final AtomicBoolean updatePending = new AtomicBoolean();

        private int width;
        private int height;
        private ByteBuffer frame;
        /**
         * Volatile because the JavaFX thread reads it outside the lock to check that a scheduled
         * refresh still belongs to the image in the view.
         */
        private volatile PixelBuffer<ByteBuffer> pixelBuffer;

        Renderer(ImageView imageView) {
            this.imageView = imageView;
        }

        /**
         * Called by VLC when a video starts or its size changes.
         */
        @Override
        public BufferFormat getBufferFormat(int sourceWidth, int sourceHeight) {
            // The visible size is worked out before taking the lock, so the media information
            // query does not hold up display.
            Dimension visible = getVisibleSize(sourceWidth, sourceHeight);
            synchronized (lock) {
                width = visible.width;
                height = visible.height;
                return new RV32BufferFormat(width, height);
            }
        }

        /**
         * Visible size of the video: the size of the first video track with a size (wider by its
         * sample aspect ratio, turned like the source), or the source size if there is none.
         */
        private Dimension getVisibleSize(int sourceWidth, int sourceHeight) {
            MediaPlayer tempMediaPlayer = mediaPlayer;
            InfoApi info = tempMediaPlayer != null ? tempMediaPlayer.media().info() : null;
            if (info != null) {
                for (VideoTrackInfo track : info.videoTracks()) {
                    if (track.width() > 0 && track.height() > 0) {
                        int trackWidth = track.width();
                        if (track.sampleAspectRatio() > 0 && track.sampleAspectRatioBase() > 0) {
                            // For example, a 720 by 576 track with a sample aspect ratio of 16/15
                            // becomes 720 * 16 / 15 = 768 wide. The long product avoids int
                            // overflow, and the division truncates.
                            trackWidth = (int) ((long) trackWidth * track.sampleAspectRatio() / track.sampleAspectRatioBase());
                        }
                        // A rotated video comes with width and height swapped
                        boolean sourceLandscape = sourceWidth >= sourceHeight;
                        boolean trackLandscape = trackWidth >= track.height();
                        // For example, a 1080 by 1920 source with a 1920 by 1080 track differs in
                        // orientation, so the size is swapped to 1080 by 1920.
                        return sourceLandscape == trackLandscape
                                ? new Dimension(trackWidth, track.height()) : new Dimension(track.height(), trackWidth);
                    }
                }
            }
            return new Dimension(sourceWidth, sourceHeight);
        }

        /**
         * Called by VLC after it allocated its buffers for the format; a new image of the video
         * size is put into the view.
         */
        @Override
        public void allocatedBuffers(ByteBuffer[] buffers) {
            final PixelBuffer<ByteBuffer> newPixelBuffer;
            synchronized (lock) {
                // Four bytes per pixel, for example 1920 * 1080 * 4 = 8,294,400 bytes. The buffers
                // VLC allocated are not used here, and each new format replaces the previous frame
                // buffer and PixelBuffer.
                frame = ByteBuffer.allocateDirect(width * height * 4);
                newPixelBuffer = new PixelBuffer<>(width, height, frame, PixelFormat.getByteBgraPreInstance());
                pixelBuffer = newPixelBuffer;
            }
            final WritableImage image = new WritableImage(newPixelBuffer);
            Platform.runLater(() -> {
                imageView.setImage(image);
                // The fit size depends on the image, so the view is sized again.
                imageView.resize(0, 0);
                if (imageView.getParent() != null) {
                    imageView.getParent().requestLayout();
                }
            });
        }

        /**
         * Called by VLC for each frame to show.
         */
        @Override
        public void display(MediaPlayer player, ByteBuffer[] nativeBuffers, BufferFormat bufferFormat) {
            final PixelBuffer<ByteBuffer> currentPixelBuffer;
            synchronized (lock) {
                // Frames that arrive before the first allocatedBuffers call are dropped.
                if (frame == null || nativeBuffers.length == 0) {
                    return;
                }
                // A duplicate has its own position and limit, so changing them leaves VLC's buffer
                // as it was.
                ByteBuffer source = nativeBuffers[0].duplicate();
                source.rewind();
                // RV32 lines have no padding, but the native buffer's capacity may be rounded up.
                source.limit(Math.min(source.capacity(), frame.capacity()));
                frame.clear();
                frame.put(source);
                frame.rewind();
                currentPixelBuffer = pixelBuffer;
            }
            // Only the first frame since the last refresh schedules one. Later frames still
            // overwrite the buffer, so the refresh shows the newest picture.
            if (updatePending.compareAndSet(false, true)) {
                Platform.runLater(() -> {
                    // The flag is cleared before refreshing, so a frame copied during the refresh
                    // schedules another one.
                    updatePending.set(false);
                    // Only the image that is still in the view is refreshed.
                    if (imageView.getImage() != null && pixelBuffer == currentPixelBuffer) {
                        // Returning null from the callback marks the whole buffer as changed.
                        // updateBuffer runs inside runLater because JavaFX requires it on its own
                        // thread.
                        currentPixelBuffer.updateBuffer(buffer -> null);
                    }
                });
            }
        }
    }
}
