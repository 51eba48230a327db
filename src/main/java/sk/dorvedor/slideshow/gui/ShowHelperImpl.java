/*
 * Displays playlist items in a JavaFX panel: still images including WebP, rendered PDF pages,
 * videos and streams, HTML and web pages, scrolling text, and weather, date-time, RSS and name-day
 * panels. Files are loaded and PDF pages rendered on the calling thread, while every change to the
 * views is posted to the JavaFX application thread with Platform.runLater, where the panel hides
 * the other views before showing its own. A prepare method can load one image ahead into a
 * single-entry cache tagged with a play id, and the matching show method takes it out or loads the
 * file again when the ids differ. Video duration and position queries block the caller until the
 * JavaFX thread answers.
 */
package sk.dorvedor.slideshow.gui;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.glavo.webp.WebPImage;
import org.glavo.webp.javafx.WebPFXImage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.AnimationType;
import sk.dorvedor.slideshow.enums.ImageBackgroundType;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.enums.ScaleType;
import sk.dorvedor.slideshow.gui.play.PlayId;
import sk.dorvedor.slideshow.gui.video.VideoViewWrapper;
import sk.dorvedor.slideshow.item.CantShowException;
import sk.dorvedor.slideshow.model.DescriptionTextConfig;
import sk.dorvedor.slideshow.model.TextModel;
import sk.dorvedor.slideshow.panel.DateTimePanel;
import sk.dorvedor.slideshow.panel.NameDayPanel;
import sk.dorvedor.slideshow.panel.RssPanel;
import sk.dorvedor.slideshow.panel.WeatherPanel;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Consumer;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.Function;

/**
 * Implementation of ShowHelper for JavaFX.
 */
public class ShowHelperImpl extends ShowHelper {

    private static final Logger LOG = LoggerFactory.getLogger(ShowHelperImpl.class);

    /**
     * Source of every view this helper drives (image, video, web and text), and of the size used
     * for custom panels.
     */
    private final PlaylistPanel playlistPanel;

    /**
     * Single preloaded entry: first is the play id it was prepared for, second holds the image and
     * a string. The string is the description text for images, the page count for PDFs, and null
     * for custom panels. Only one item can be pending at a time, so each prepare call replaces
     * whatever was stored before.
     */
    private Couple<Integer, Couple<Image, String>> bitmapPreloadCache;

    public ShowHelperImpl(PlaylistPanel playlistPanel) {
        this.playlistPanel = playlistPanel;
    }

    /**
     * Uses the preloaded image when it was prepared for this play id and otherwise loads the file
     * now. If a description config is given, its text is replaced by the string stored with the
     * image, which is the template that was passed in when the image was loaded.
     */
    @Override
    public void showImage(String path, DescriptionTextConfig descTextConfig, ImageBackgroundType imageBackgroundType,
                          int duration, int animationSpeed, Set<AnimationType> animationTypes, boolean zoomPan,
                          int playId) throws CantShowException {
        Couple<Image, String> pair = getFromBitmapPreloadCache(playId);
        if (pair == null) {
            pair = resolveBitmap(path, descTextConfig != null ? descTextConfig.getDescText() : null, imageBackgroundType);
        }

        // A null image is reported as CantShowException rather than being handed to the view.
        if (pair.getFirst() != null) {
            if (descTextConfig != null) {
                descTextConfig.setDescText(pair.getSecond());
            }
            showDrawableInternal(pair.getFirst(), descTextConfig, duration, animationSpeed, animationTypes, zoomPan);
        } else {
            throw new CantShowException("Bitmap from image '" + path + "' is null, check if the image file is correct");
        }
    }

    /**
     * Clears the cache first, so a load failure leaves no entry and the later show call loads the
     * file again. Errors are only logged because preloading is optional.
     */
    @Override
    public void prepareImage(String path, DescriptionTextConfig descTextConfig, ImageBackgroundType imageBackgroundType,
                             int playId) {
        clearBitmapPreloadCache();
        try {
            Couple<Image, String> pair = resolveBitmap(path, descTextConfig != null ? descTextConfig.getDescText() : null, imageBackgroundType);
            if (pair.getFirst() != null) {
                bitmapPreloadCache = new Couple<>(playId, pair);
            }
        } catch (Exception ex) {
            LOG.warn("Can't prepare image from {}", path, ex);
        }
    }

    /**
     * Turns the background setting into two flags. Scaling is on when the configured scale type is
     * not CENTER or when a background is used; for example, CENTER with NONE gives false, and
     * CENTER with any other background gives true.
     */
    private Couple<Image, String> resolveBitmap(String path, String textTemplate, ImageBackgroundType imageBackgroundType)
            throws CantShowException {
        boolean scale = UserSettings.IMAGE_SCALE_TYPE.getEnum(ScaleType.class) != ScaleType.CENTER
                || imageBackgroundType != ImageBackgroundType.NONE;
        return resolveBitmap(path, textTemplate, scale, imageBackgroundType != ImageBackgroundType.NONE);
    }

    /**
     * Chooses the decoder from the file extension, compared in lower case with Locale.US so that
     * ".WEBP" also matches. Every other extension goes through the JavaFX Image stream loader. Any
     * failure, including a missing file, becomes CantShowException, and try-with-resources closes
     * the stream on both paths.
     */
    private Couple<Image, String> resolveBitmap(String path, String textTemplate, boolean scale, boolean withBackground)
            throws CantShowException {
        try (InputStream inputStream = new FileInputStream(path)) {
            Image image;
            if (path.toLowerCase(Locale.US).endsWith(".webp")) {
                image = new WebPFXImage(WebPImage.read(inputStream));
            } else {
                image = new Image(inputStream);
            }
            return new Couple<>(image, textTemplate);
        } catch (Exception ex) {
            throw new CantShowException("Can't load image '" + path + "'", ex);
        }
    }

    /**
     * Switches the panel to the image view and shows the image with a transition on the JavaFX
     * thread, because scene graph nodes may only be changed there.
     */
    private void showDrawableInternal(final Image drawable, DescriptionTextConfig descTextConfig, int duration,
                                      int animationSpeed, Set<AnimationType> animationTypes, boolean zoomPan) {
        Platform.runLater(() -> {
            playlistPanel.hideViewsExcept(PlaylistPanel.ViewType.IMAGE);
            playlistPanel.getImageView().showWithTransition(drawable);
        });
    }

    /**
     * Takes the cached entry out so it is used at most once. Ids are compared through
     * Integer.equals on the boxed value. On a mismatch the entry is discarded, so an image
     * prepared for another item is never shown later. For example, a preload made for id 7
     * followed by a show for id 8 returns null and empties the cache.
     */
    private Couple<Image, String> getFromBitmapPreloadCache(int playId) {
        if (bitmapPreloadCache != null) {
            if (bitmapPreloadCache.getFirst().equals(playId)) {
                Couple<Image, String> result = bitmapPreloadCache.getSecond();
                bitmapPreloadCache = null;
                return result;
            }

            clearBitmapPreloadCache();
        }

        return null;
    }

    /**
     * Returns the document's page count, which travels as the string half of the pair. A cached
     * entry from preparePdf or a fresh render both give, for a 12-page file, "12", which is parsed
     * to 12.
     */
    @Override
    public int showPdf(String path, int pageIndex, DescriptionTextConfig descTextConfig, int duration,
                       int animationSpeed, Set<AnimationType> animationTypes, boolean zoomPan, int playId) throws CantShowException {
        Couple<Image, String> pair = getFromBitmapPreloadCache(playId);
        if (pair == null) {
            pair = resolvePdf(path, pageIndex);
        }
        showDrawableInternal(pair.getFirst(), descTextConfig, duration, animationSpeed, animationTypes, zoomPan);
        return Integer.parseInt(pair.getSecond());
    }

    @Override
    public void showScrollablePdf(String path, DescriptionTextConfig descTextConfig) {
        // not supported
    }

    /**
     * Fills the same single-entry cache as prepareImage, storing the rendered page together with
     * its page count.
     */
    @Override
    public void preparePdf(String path, int pageIndex, int playId) {
        clearBitmapPreloadCache();
        try {
            Couple<Image, String> pair = resolvePdf(path, pageIndex);
            if (pair.getFirst() != null) {
                bitmapPreloadCache = new Couple<>(playId, pair);
            }
        } catch (Exception ex) {
            LOG.warn("Can't prepare image from {}", path, ex);
        }
    }

    /**
     * The volume is computed before posting, so only the view calls run on the JavaFX thread.
     * Streams are started with no audio or subtitle track.
     */
    @Override
    public void showStream(String path, MusicType music, DescriptionTextConfig descTextConfig, PlayId playId) {
        final int volume = getVolume(music);
        Platform.runLater(() -> {
            playlistPanel.hideViewsExcept(PlaylistPanel.ViewType.VIDEO);
            VideoViewWrapper videoView = playlistPanel.getVideoView();
            videoView.play(path, volume, null, null, playId.getPlayId());
        });
    }

    /**
     * Resolves the canonical path before playing and reports a failure as CantShowException. When
     * the player reports the video's duration, the item's length is set to that value plus 1500;
     * for example, 60000 becomes 61500.
     */
    @Override
    public void showVideo(final String path, MusicType music, DescriptionTextConfig descTextConfig, final Integer audioTrackId,
                          final Integer subtitleTrackId, final PlayId playId) throws CantShowException {
        String fullPath;
        try {
            fullPath = new File(path).getCanonicalPath();
        } catch (IOException ex) {
            throw new CantShowException("Can't get video path", ex);
        }
        final int volume = getVolume(music);
        Platform.runLater(() -> {
            playlistPanel.hideViewsExcept(PlaylistPanel.ViewType.VIDEO);
            VideoViewWrapper videoView = playlistPanel.getVideoView();
            videoView.setOnPreparedListener((duration) -> itemThread.setLength(duration + 1500L));
            videoView.play(fullPath, volume, audioTrackId, subtitleTrackId, playId.getPlayId());
        });
    }

    /**
     * Hands the next video to the player ahead of time without changing which view is visible. The
     * IOException is wrapped in a RuntimeException because this method declares no checked
     * exception.
     */
    @Override
    public void prepareVideo(String path, Integer audioTrackId, Integer subtitleTrackId, PlayId playId) {
        String fullPath;
        try {
            fullPath = new File(path).getCanonicalPath();
        } catch (IOException ex) {
            throw new RuntimeException("Can't get video path", ex);
        }
        Platform.runLater(() -> {
            VideoViewWrapper videoView = playlistPanel.getVideoView();
            videoView.prepareNext(fullPath, audioTrackId, subtitleTrackId, playId.getPlayId());
        });
    }

    @Override
    public void showYouTube(String videoId, String preferredQuality, MusicType music, int playId) {
        // not supported
    }

    @Override
    public void prepareYouTube(String videoId, MusicType music, int playId) {
        // not supported
    }

    /**
     * Loads the HTML string into the web view, using FileConstants.MAIN_PATH as its base URL and
     * utf-8 as its encoding. The play id and key-handling flag are passed through to the view.
     */
    @Override
    public void showHtml(String html, DescriptionTextConfig descTextConfig, boolean processKeys, int playId) {
        Platform.runLater(() -> {
            playlistPanel.hideViewsExcept(PlaylistPanel.ViewType.WEB);
            AbstractWebView webView = playlistPanel.getWebView();
            webView.show();
            webView.loadDataWithBaseURL(FileConstants.MAIN_PATH, html, "text/html", "utf-8", playId, processKeys);
        });
    }

    /**
     * Passes every option through to the web view's loadUrl after switching the panel to the web
     * view.
     */
    @Override
    public void showUrl(String url, String javascriptCode, List<String> allowedDomains, Integer zoom,
                        boolean showProgressBar, DescriptionTextConfig descTextConfig, boolean processKeys, int playId) {
        Platform.runLater(() -> {
            playlistPanel.hideViewsExcept(PlaylistPanel.ViewType.WEB);
            AbstractWebView webView = playlistPanel.getWebView();
            webView.show();
            webView.loadUrl(url, playId, processKeys, javascriptCode, allowedDomains, zoom, showProgressBar);
        });
    }

    @Override
    public void showWidget(int appWidgetId) {
        // not supported
    }

    /**
     * Pausing and resuming are posted without waiting, and do nothing when no video view exists
     * yet.
     */
    @Override
    public void pauseVideo() {
        executeVideoViewConsumer(VideoViewWrapper::pause);
    }

    @Override
    public void pauseYouTube() {
        // not supported
    }

    @Override
    public void resumeVideo() {
        executeVideoViewConsumer(VideoViewWrapper::resume);
    }

    @Override
    public void resumeYouTube() {
        // not supported
    }

    /**
     * Pre-renders only weather and date-time panels at the panel's current size; every other item
     * type leaves the cache empty. The cache is cleared first, so when the panel has no size yet
     * (width or height of 0 or less) nothing is stored and showCustomPanel builds the panel
     * itself.
     */
    @Override
    public void prepareCustomPanel(Item item, int playId) {
        clearBitmapPreloadCache();

        int width = playlistPanel.getWidth();
        int height = playlistPanel.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }

        if (item.getType() == ItemType.WEATHER) {
            bitmapPreloadCache = new Couple<>(
                    playId,
                    new Couple<>(new WeatherPanel(width, height, item.getProperties()).getDrawable(), null));
        } else if (item.getType() == ItemType.DATE_TIME) {
            bitmapPreloadCache = new Couple<>(
                    playId,
                    new Couple<>(new DateTimePanel(width, height, item.getProperties()).getDrawable(), null));
        }
    }

    /**
     * Returns true once something is shown. It returns false when the panel has no size, and in
     * that case RSS data is still refreshed so it is ready for a later attempt. A cached image
     * made by prepareCustomPanel is shown directly.
     */
    @Override
    public boolean showCustomPanel(Item item, int playId) throws CantShowException {
        Couple<Image, String> pair = getFromBitmapPreloadCache(playId);
        if (pair != null) {
            showDrawableInternal(pair.getFirst(), null, 0, 0, null, false);
            return true;
        }

        int width = playlistPanel.getWidth();
        int height = playlistPanel.getHeight();
        if (width <= 0 || height <= 0) {
            if (item.getType() == ItemType.RSS) {
                new RssPanel(width, height, item.getProperties()).refresh();
            }
            return false;
        }
        switch (item.getType()) {
            case RSS:
                // The RSS panel gives either a TextModel, which is shown as scrolling text, or
                // some other object whose toString() is shown as HTML.
                Object rssOutput = new RssPanel(width, height, item.getProperties()).getOutput();
                if (rssOutput instanceof TextModel) {
                    showTextView((TextModel) rssOutput, playId);
                } else {
                    showHtml(rssOutput.toString(), null, false, playId);
                }
                break;
            case WEATHER:
                showDrawableInternal(new WeatherPanel(width, height, item.getProperties()).getDrawable(), null, 0, 0, null, false);
                break;
            case DATE_TIME:
                showDrawableInternal(new DateTimePanel(width, height, item.getProperties()).getDrawable(), null, 0, 0, null, false);
                break;
            case NAME_DAY:
                showTextView(new NameDayPanel(width, height, item.getProperties()).getTextModel(), playId);
                break;
            // Only RSS, weather, date-time and name-day items are handled here; any other type is
            // reported as CantShowException.
            default:
                throw new CantShowException("Item type [" + item.getType() + "] not expected in custom panel");
        }
        return true;
    }

    @Override
    public void showTextView(TextModel textModel, int playId) {
        // The text view is fetched before the other views are hidden, then made visible and given
        // the model with its play id.
        Platform.runLater(() -> {
            ScrollTextView textView = playlistPanel.getTextView();
            playlistPanel.hideViewsExcept(PlaylistPanel.ViewType.TEXT);
            textView.setVisible(true);
            textView.setText(textModel, playId);
        });
    }

    @Override
    public void showVideoInput(String videoInput, MusicType music, int rotation, boolean mirror,
                               DescriptionTextConfig descTextConfig, int playId) {
        // not supported
    }

    @Override
    public int getBackgroundColor() {
        return 0;
    }

    /**
     * Passes null to hideViewsExcept, so no view type is kept visible.
     */
    @Override
    public void clearScreen() {
        Platform.runLater(() -> playlistPanel.hideViewsExcept(null));
    }

    @Override
    public int getVideoDuration() {
        return executeVideoViewFunction(VideoViewWrapper::getDuration);
    }

    @Override
    public int getVideoCurrentPosition() {
        return executeVideoViewFunction(VideoViewWrapper::getCurrentPosition);
    }

    @Override
    public int getYouTubeDuration() {
        // not supported
        return 0;
    }

    @Override
    public int getYouTubeCurrentPosition() {
        // not supported
        return 0;
    }

    /**
     * Builds the instruction page for the panel's current size and shows it as HTML with play id
     * -1 and key handling off.
     */
    @Override
    public void showInstructionScreen() {
        String html = InstructionScreen.buildHtml(playlistPanel.getWidth(), playlistPanel.getHeight());
        showHtml(html, null, false, -1);
    }

    @Override
    public void close() {
        clearBitmapPreloadCache();
    }

    /**
     * Zooms only when a web view already exists and is visible, so zooming while an image or video
     * is on screen does nothing.
     */
    @Override
    public void zoomIn() {
        Platform.runLater(() -> {
            AbstractWebView webView = playlistPanel.getWebViewOrNull();
            if (webView != null && webView.isVisible()) {
                webView.zoomIn();
            }
        });
    }

    @Override
    public void zoomOut() {
        Platform.runLater(() -> {
            AbstractWebView webView = playlistPanel.getWebViewOrNull();
            if (webView != null && webView.isVisible()) {
                webView.zoomOut();
            }
        });
    }

    private void clearBitmapPreloadCache() {
        if (bitmapPreloadCache != null) {
            bitmapPreloadCache = null;
        }
    }

    /**
     * Executes the given consumer on video view.
     *
     * @param consumer The consumer to execute, non null
     */
    private void executeVideoViewConsumer(Consumer<VideoViewWrapper> consumer) {
        // The view is looked up on the calling thread; the action itself runs later on the JavaFX
        // thread, and the caller does not wait for it.
        VideoViewWrapper videoView = playlistPanel.getVideoViewOrNull();
        if (videoView != null) {
            Platform.runLater(() -> consumer.accept(videoView));
        }
    }

    /**
     * Executes the given function on video view.
     *
     * @param function The function to execute, non null
     * @return value returned by the function or -1 if there is no video view or in case of error
     */
    private int executeVideoViewFunction(Function<VideoViewWrapper, Integer> function) {
        // Runs the query on the JavaFX thread through a FutureTask and blocks the caller in get()
        // until it finishes. An interruption is logged and the thread's interrupt flag is set
        // again so callers can still see it.
        VideoViewWrapper videoView = playlistPanel.getVideoViewOrNull();
        if (videoView != null) {
            FutureTask<Integer> task = new FutureTask<>(() -> function.apply(videoView));
            Platform.runLater(task);

            try {
                return task.get();
            } catch (ExecutionException ex) {
                LOG.warn("Can't get video data", ex);
            } catch (InterruptedException ex) {
                LOG.warn("Can't get video data", ex);
                Thread.currentThread().interrupt();
            }
        }
        return -1;
    }

    /**
     * Renders the zero-based page at 300 DPI and converts the AWT image to a JavaFX image before
     * try-with-resources closes the document. The page count is stored as text so that the pair
     * fits the same type as image entries in the cache. Load and render errors become
     * CantShowException.
     */
    private Couple<Image, String> resolvePdf(String path, int pageIndex) throws CantShowException {
        try (PDDocument document = Loader.loadPDF(new File(path))) {
            PDFRenderer pdfRenderer = new PDFRenderer(document);
            Integer numberOfPages = document.getNumberOfPages();
            BufferedImage image = pdfRenderer.renderImageWithDPI(pageIndex, 300.0F);
            return new Couple<>(
                    SwingFXUtils.toFXImage(image, null),
                    numberOfPages.toString());
        } catch (IOException ex) {
            throw new CantShowException("Can't show PDF file: " + ex);
        }
    }
}
