/*
 * Builds one playlist panel, a resizable pane that holds one or two image views, plus web, video
 * and text views that are created on first request. It also links the panel to the item thread
 * that drives what it shows. initialize constructs the panel, wraps it in a show helper, creates
 * the item thread and gives that thread to both, so the panel is meant to be used as initialize
 * returns it. Clicks on the pane become percentage positions that go to the trigger processor and
 * the thread's click resolver. Video and text completion are reported back to the same thread.
 */
package sk.dorvedor.slideshow.gui;

import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;

import sk.dorvedor.slideshow.UserActivityHolder;
import sk.dorvedor.slideshow.VolumeHolder;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.enums.TransitionType;
import sk.dorvedor.slideshow.enums.WebViewType;
import sk.dorvedor.slideshow.gui.click.ItemClickResolver;
import sk.dorvedor.slideshow.gui.image.ImageViewWrapper;
import sk.dorvedor.slideshow.gui.image.ImageViewWrapperImpl1;
import sk.dorvedor.slideshow.gui.image.ImageViewWrapperImpl2;
import sk.dorvedor.slideshow.gui.image.ResizableImageView;
import sk.dorvedor.slideshow.gui.pane.ResizablePane;
import sk.dorvedor.slideshow.gui.video.VideoViewWrapper;
import sk.dorvedor.slideshow.screensaver.ScreenSaverService;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.triggers.TriggerProcessor;
import sk.dorvedor.slideshow.utils.MapConstructor;

/**
 * Representation of single panel on the playlist.
 */
public class PlaylistPanel extends AbstractPlaylistPanel{

    private final ResizablePane pane = new ResizablePane();
    private final ImageViewWrapper imageView;
    private AbstractWebView webView;
    private VideoViewWrapper videoView;
    private ScrollTextView textView;

    /**
     * Wires the panel, helper and thread to each other. The click handler and the video and text
     * listeners read the inherited itemThread field, so it is assigned here before the panel is
     * returned.
     */
    public static PlaylistPanel initialize(PanelItem panelItem, boolean mainPanel,
            float[] cornerRadiuses, int strokeWidth, String strokeColor, int rotation, String displayId) {
        PlaylistPanel playlistPanel = new PlaylistPanel(panelItem, mainPanel,
                cornerRadiuses, strokeWidth, strokeColor, rotation, displayId);
        ShowHelperImpl showHelper = new ShowHelperImpl(playlistPanel);
        DisplayItemThread itemThread = new DisplayItemThread(showHelper, panelItem, mainPanel, displayId);
        showHelper.setItemThread(itemThread);
        playlistPanel.itemThread = itemThread;
        return playlistPanel;
    }

    private PlaylistPanel(PanelItem panelItem, boolean mainPanel, float[] cornerRadiuses,
            int strokeWidth, String strokeColor, int rotation, String displayId) {
        super(mainPanel, rotation, displayId);

        ImageView firstView = new ResizableImageView();
        pane.getChildren().add(firstView);
        // Two image views are stacked only when the item has a positive animation length and a
        // transition other than NONE, so the wrapper can run that transition between them;
        // otherwise a single view is used.
        if (panelItem.getAnimationLength() > 0 &&
                panelItem.getAnimationType() != TransitionType.NONE) {
            ImageView secondView = new ResizableImageView();
            pane.getChildren().add(secondView);
            imageView = new ImageViewWrapperImpl2(firstView, secondView);
            ((ImageViewWrapperImpl2) imageView).setTransition(panelItem.getAnimationType(), panelItem.getAnimationLength());
            imageView.hide();
        } else {
            imageView = new ImageViewWrapperImpl1(firstView);
        }
        imageView.hide();
        // A null or empty stroke color gives a transparent border. Only indexes 0, 2, 4 and 6 of
        // cornerRadiuses are read, as the top-left, top-right, bottom-right and bottom-left radii
        // in pixels, so the array needs at least seven entries.
        pane.setBorder(new Border(new BorderStroke(
                strokeColor != null && !strokeColor.isEmpty() ? Color.web(strokeColor) : Color.TRANSPARENT,
                BorderStrokeStyle.SOLID,
                new CornerRadii(cornerRadiuses[0], cornerRadiuses[2], cornerRadiuses[4], cornerRadiuses[6], false),
                new BorderWidths(strokeWidth)
        )));
        pane.setOnMouseClicked(mouseEvent -> {
            if (mouseEvent.getEventType() == MouseEvent.MOUSE_CLICKED) {
                UserActivityHolder.markLastActivity();
                // Click coordinates become percentages of the pane size, e.g. x 200 on an
                // 800-pixel-wide pane gives 25.
                double positionX = 100d * mouseEvent.getX() / pane.getWidth();
                double positionY = 100d * mouseEvent.getY() / pane.getHeight();
                TriggerProcessor.evaluate(TriggerProcessor.EventCode.PANEL_CLICK, MapConstructor.create(
                        "panelName", panelItem.getName(),
                        "positionX", positionX,
                        "positionY", positionY));
                // The resolver is fetched from the thread at click time and may be null; in that
                // case only the activity marks and the trigger evaluation take effect.
                ItemClickResolver itemClickResolver = itemThread.getItemClickResolver();
                ScreenSaverService.onActivity();
                if (itemClickResolver != null) {
                    itemClickResolver.onClick((float) positionX, (float) positionY);
                }
            }
        });
    }

    /**
     * Created and added to the pane on first call, so it is drawn above the image views that were
     * added in the constructor.
     */
    public AbstractWebView getWebView() {
        if (webView == null) {
            initializeWebView();
        }
        return webView;
    }

    /**
     * Returns the view without creating it, for callers that should act only if one already
     * exists.
     */
    public AbstractWebView getWebViewOrNull() {
        return webView;
    }

    public VideoViewWrapper getVideoView() {
        if (videoView == null) {
            initializeVideoView();
        }
        return videoView;
    }

    public ScrollTextView getTextView() {
        if (textView == null) {
            initializeTextView();
        }
        return textView;
    }

    public VideoViewWrapper getVideoViewOrNull() {
        return videoView;
    }

    public ImageViewWrapper getImageView() {
        return imageView;
    }

    /**
     * Hide all parts of the panel except the one with same ViewType parameter
     * @param excludeViewType view type to exclude (not hide)
     */
    public void hideViewsExcept(ViewType excludeViewType) {
        // Views that were never created are skipped, and video is stopped rather than hidden.
        // VIDEO_INPUT, YOUTUBE and WIDGET match no branch, so they hide all four views.
        if (excludeViewType != ViewType.IMAGE && imageView != null) {
            imageView.hide();
        }
        if (excludeViewType != ViewType.VIDEO && videoView != null) {
            videoView.stopPlayback();
        }
        if (excludeViewType != ViewType.WEB && webView != null) {
            webView.hide();
        }
        if (excludeViewType != ViewType.TEXT && textView != null) {
            textView.hide();
        }
    }

    /**
     * Releases the video and web views only if they were created, then stops the item thread.
     */
    public void stop() {
        if (videoView != null) {
            videoView.destroy();
        }
        if (webView != null) {
            webView.dispose();
        }
        itemThread.stop();
    }

    @Override
    public DisplayItemThread getItemThread() {
        return itemThread;
    }

    public ResizablePane getPane() {
        return pane;
    }

    private void initializeWebView() {
        // The WEBVIEW_TYPE setting is read only when the web view is first created. NATIVE_WEBKIT
        // gives FxWebView, and any other value gives JxWebView.
        webView = UserSettings.WEBVIEW_TYPE.getEnum(WebViewType.class) == WebViewType.NATIVE_WEBKIT
                ? new FxWebView(this) : new JxWebView(this);
        pane.getChildren().add(webView.getWebView());
    }

    private void initializeVideoView() {
        videoView = new VideoViewWrapper();
        pane.getChildren().addAll(videoView.getViews());
        // Both the error and completion callbacks forward the reported play id to the item
        // thread's interruptIfPlayId.
        videoView.setOnErrorListener(playId -> itemThread.interruptIfPlayId(playId));
        videoView.setOnCompletionListener(playId -> itemThread.interruptIfPlayId(playId));
        // A view created while sound is globally muted starts muted. The mute and unMute methods
        // below reach only a view that already exists.
        if (VolumeHolder.isMuted()) {
            videoView.mute();
        }
    }

    private void initializeTextView() {
        textView = new ScrollTextView(playId -> itemThread.interruptIfPlayId(playId));
        textView.setTextAlignment(TextAlignment.CENTER);
        pane.getChildren().add(textView);
    }

    @Override
    public int getWidth() {
        // Converts the layout size to output pixels, e.g. 800 at a scale of 1.5 gives 1200. The
        // pane must be in a scene shown in a window.
        return (int) (pane.getWidth() * pane.getScene().getWindow().getOutputScaleX());
    }

    @Override
    public int getHeight() {
        return (int) (pane.getHeight() * pane.getScene().getWindow().getOutputScaleY());
    }

    public void mute() {
        if (videoView != null) {
            videoView.mute();
        }
    }

    public void unMute() {
        if (videoView != null) {
            videoView.unMute();
        }
    }

    public enum ViewType {
        IMAGE,
        VIDEO,
        WEB,
        TEXT,
        VIDEO_INPUT,
        YOUTUBE,

        /**
         * Widget is not displayed on PlaylistPanel, so it will hide anything.
         */
        WIDGET;
    }
}
