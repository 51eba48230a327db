/*
 * Declares what one playlist panel offers the item thread: show and prepare calls for each kind of
 * content, pause and resume for the video and YouTube players, position queries, zoom and cleanup.
 * The only state held here is the item thread, which subclasses call back with the lengths they
 * learn. For an item, an optional prepare call comes first, then the show call with the same play
 * id. close follows once the item thread stops.
 */
package sk.dorvedor.slideshow.gui;

import java.util.List;
import java.util.Set;

import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.AnimationType;
import sk.dorvedor.slideshow.enums.ImageBackgroundType;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.gui.play.PlayId;
import sk.dorvedor.slideshow.item.CantShowException;
import sk.dorvedor.slideshow.model.DescriptionTextConfig;
import sk.dorvedor.slideshow.model.TextModel;

/**
 * Shows the items of one panel. The {@link sk.dorvedor.slideshow.gui.play.ToPlay} objects call
 * it from the item thread; the implementation moves the work to the UI thread. Play ids tie a
 * prepared item to the later show call and let views report the end of an item to the item thread.
 */
public abstract class ShowHelper {

    /**
     * The item thread that plays into this helper; it learns the real length of videos from here.
     */
    protected DisplayItemThread itemThread;

    /**
     * itemThread stays null until this is called, and a later call replaces the earlier thread.
     */
    public void setItemThread(DisplayItemThread itemThread) {
        this.itemThread = itemThread;
    }

    /**
     * Volume for the media of an item: 1 (full) when the playlist plays the sound of its videos,
     * otherwise 0.
     *
     * @param music music type of the playlist, may be null
     * @return 1 or 0
     */
    protected int getVolume(MusicType music) {
        // Only MusicType.VIDEO gives full volume; every other type gives 0, and so does null. The
        // == comparison never calls a method on the argument, so null causes no exception.
        return music == MusicType.VIDEO ? 1 : 0;
    }

    /**
     * Shows an image for duration milliseconds, with the optional zoom/pan animation.
     */
    public abstract void showImage(String path, DescriptionTextConfig descTextConfig, ImageBackgroundType imageBackgroundType,
            int duration, int animationSpeed, Set<AnimationType> animationTypes, boolean zoomPan, int playId)
            throws CantShowException;

    /**
     * Loads an image ahead of its showImage call with the same play id.
     */
    public abstract void prepareImage(String path, DescriptionTextConfig descTextConfig, ImageBackgroundType imageBackgroundType,
            int playId);

    /**
     * Shows one page of a PDF file.
     *
     * @param pageIndex zero-based page index
     * @return number of pages of the document
     */
    public abstract int showPdf(String path, int pageIndex, DescriptionTextConfig descTextConfig, int duration,
            int animationSpeed, Set<AnimationType> animationTypes, boolean zoomPan, int playId) throws CantShowException;

    /**
     * Shows a whole PDF document that scrolls.
     */
    public abstract void showScrollablePdf(String path, DescriptionTextConfig descTextConfig);

    /**
     * Renders a PDF page ahead of its showPdf call with the same play id.
     */
    public abstract void preparePdf(String path, int pageIndex, int playId);

    /**
     * Plays a stream (URL) in the video view.
     */
    public abstract void showStream(String path, MusicType music, DescriptionTextConfig descTextConfig, PlayId playId);

    /**
     * Plays a video file; the item thread gets the video length once it is known.
     */
    public abstract void showVideo(String path, MusicType music, DescriptionTextConfig descTextConfig, Integer audioTrackId,
            Integer subtitleTrackId, PlayId playId) throws CantShowException;

    /**
     * Loads a video ahead of its showVideo call with the same play id.
     */
    public abstract void prepareVideo(String path, Integer audioTrackId, Integer subtitleTrackId, PlayId playId);

    /**
     * Takes a plain int play id, as images and PDFs do, whereas video files and streams take a
     * PlayId object. prepareYouTube pairs with this call through the same id.
     */
    public abstract void showYouTube(String videoId, String preferredQuality, MusicType music, int playId);

    public abstract void prepareYouTube(String videoId, MusicType music, int playId);

    /**
     * Shows an HTML document.
     *
     * @param processKeys true if the page should receive key events
     */
    public abstract void showHtml(String html, DescriptionTextConfig descTextConfig, boolean processKeys, int playId);

    /**
     * Shows a web page.
     *
     * @param javascriptCode script run after the page loads, may be null
     * @param allowedDomains domains the page may navigate to, null or empty for any
     * @param zoom zoom in percent, null for the default
     * @param processKeys true if the page should receive key events
     */
    public abstract void showUrl(String url, String javascriptCode, List<String> allowedDomains, Integer zoom,
            boolean showProgressBar, DescriptionTextConfig descTextConfig, boolean processKeys, int playId);

    /**
     * Gets only the widget id, with no play id, description text or duration, so nothing ties a
     * widget to a prepare call.
     */
    public abstract void showWidget(int appWidgetId);

    /**
     * The pause and resume methods take no arguments and are split by player, video or YouTube, so
     * the caller picks the one that matches the current item.
     */
    public abstract void pauseVideo();

    public abstract void pauseYouTube();

    public abstract void resumeVideo();

    public abstract void resumeYouTube();

    /**
     * Draws a custom panel (weather, date and time, ...) ahead of its showCustomPanel call.
     */
    public abstract void prepareCustomPanel(Item item, int playId);

    /**
     * Shows a custom panel (RSS, weather, date and time, name day).
     *
     * @return false if the panel could not be shown
     */
    public abstract boolean showCustomPanel(Item item, int playId) throws CantShowException;

    /**
     * Text arrives as a model rather than a path and has no prepare counterpart, unlike images,
     * PDFs, videos and custom panels.
     */
    public abstract void showTextView(TextModel textModel, int playId);

    /**
     * The rotation and mirror values travel with the input name. Like showStream, this declares no
     * CantShowException.
     */
    public abstract void showVideoInput(String videoInput, MusicType music, int rotation, boolean mirror,
            DescriptionTextConfig descTextConfig, int playId);

    public abstract int getBackgroundColor();

    /**
     * Hides everything shown in the panel.
     */
    public abstract void clearScreen();

    /**
     * @return length of the current video in milliseconds, -1 if unknown
     */
    public abstract int getVideoDuration();

    /**
     * @return position in the current video in milliseconds, -1 if unknown
     */
    public abstract int getVideoCurrentPosition();

    /**
     * Kept apart from the video queries because YouTube has its own show, prepare, pause and
     * resume calls.
     */
    public abstract int getYouTubeDuration();

    public abstract int getYouTubeCurrentPosition();

    /**
     * Shows how to add content to the player.
     */
    public abstract void showInstructionScreen();

    /**
     * Releases what the helper holds; called when its item thread stops.
     */
    public abstract void close();

    /**
     * Zoom steps take no amount and no play id, so the subclass decides the step and the view it
     * applies to.
     */
    public abstract void zoomIn();

    public abstract void zoomOut();

}
