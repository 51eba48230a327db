/*
 * Runs slideshow web pages in a JavaFX WebView. loadUrl and loadDataWithBaseURL store per-load
 * state: play id, one-time JavaScript, allowed domains and key handling. The listeners registered
 * in the constructor read that state. A location listener reloads the previous page when the new
 * host is not allowed. A load-state listener exposes the SlideshowAPI object and runs the pending
 * script once. An exception listener ends the current playlist item. show must run while the view
 * sits inside a ResizablePane.
 */
package sk.dorvedor.slideshow.gui;

import java.io.File;
import java.util.List;

import javafx.concurrent.Worker;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.JavaScriptApi;
import sk.dorvedor.slideshow.gui.pane.ResizablePane;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Web view implemented with native {@link WebView}
 */
public class FxWebView extends AbstractWebView {

    private static final Logger LOG = LoggerFactory.getLogger(FxWebView.class);

    /**
     * Volatile because it is set by the load methods and cleared by the load listener after the
     * script runs once.
     */
    private volatile String javascriptCode;
    /**
     * A single stored instance, so that removeEventFilter can later remove the same handler that
     * addEventFilter registered.
     */
    private final EventHandler<? super KeyEvent> keyEventFilter = Event::consume;
    /**
     * Null when the local API setting is off. The load listener then sets window.SlideshowAPI to
     * null.
     */
    private final JavaScriptApi javaScriptApi = UserSettings.WEB_VIEW_ALLOW_LOCAL_API.getBoolean() ? new JavaScriptApi() : null;
    /**
     * Read by the exception listener to interrupt only the item that started the failed load.
     */
    private int playId;
    @SuppressWarnings("unused")
    private boolean showProgressBar;

    private final WebView webView;

    public FxWebView(PlaylistPanel playlistPanel) {
        webView = new WebView();
        webView.setPageFill(Color.TRANSPARENT);
        webView.getEngine().setUserDataDirectory(new File(FileConstants.TEMP_PATH));
        webView.setContextMenuEnabled(false);

        // A configured user agent replaces the engine default. Otherwise the build's suffix is
        // appended to the default.
        String userAgent = UserSettings.REQUEST_USER_AGENT.getString();
        if (userAgent != null && !userAgent.isEmpty()) {
            webView.getEngine().setUserAgent(userAgent);
        } else {
            webView.getEngine().setUserAgent(webView.getEngine().getUserAgent() + BuildInfo.USER_AGENT_SUFFIX);
        }

        // Allowed domains control
        webView.getEngine().locationProperty().addListener((observable, oldValue, newValue) -> {
            // A blocked redirect is answered by loading the previous location again.
            if (!isDomainAllowed(newValue)) {
                webView.getEngine().load(oldValue);
            }
        });

        // Page loading listener
        webView.getEngine().getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                // Set SlideshowAPI into global JavaScript object
                JSObject windowObject = (JSObject) webView.getEngine().executeScript("window");
                // Set again after every successful load, because each new page gets a new window
                // object.
                windowObject.setMember("SlideshowAPI", javaScriptApi);

                // Also run custom JS code if required
                if (javascriptCode != null) {
                    LOG.trace("Executing JavaScript code on '{}'", webView.getEngine().getLocation());
                    webView.getEngine().executeScript(javascriptCode);
                    // Cleared after the first successful load, so later pages and redirects do not
                    // run the script again.
                    javascriptCode = null;
                }
            }
        });
        webView.getEngine().getLoadWorker().exceptionProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                LOG.warn("Can't load webpage '{}', error: {}", webView.getEngine().getLocation(), newValue.getMessage());
                // interruptIfPlayId acts only if the item with this play id is still the one
                // playing.
                playlistPanel.getItemThread().interruptIfPlayId(playId);
            }
        });
    }

    @Override
    public void hide() {
        webView.setVisible(false);
    }

    @Override
    public void show() {
        webView.setVisible(true);
        // Resize to the inner size of the parent pane
        webView.setPrefWidth(Math.max(((ResizablePane) webView.getParent()).getInnerWidth(), 0));
        webView.setPrefHeight(Math.max(((ResizablePane) webView.getParent()).getInnerHeight(), 0));
    }

    @Override
    public void loadUrl(String url, int playId, boolean processKeys, String javascriptCode, List<String> allowedDomains,
            Integer zoom, boolean showProgressBar) {
        this.playId = playId;
        this.javascriptCode = javascriptCode;
        this.allowedDomains = allowedDomains;
        this.showProgressBar = showProgressBar;

        // Filters are added or removed on every load, so a page shown without key handling does
        // not affect the next one.
        if (processKeys) {
            webView.removeEventFilter(KeyEvent.ANY, keyEventFilter);
        } else {
            webView.addEventFilter(KeyEvent.ANY, keyEventFilter);
        }

        setZoom(zoom);

        webView.getEngine().load(url);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, int playId, boolean processKeys) {
        this.playId = playId;
        this.javascriptCode = null;
        // Clearing the list turns the domain filter off for content loaded from data.
        this.allowedDomains = null;
        this.showProgressBar = false;

        if (processKeys) {
            webView.removeEventFilter(KeyEvent.ANY, keyEventFilter);
        } else {
            webView.addEventFilter(KeyEvent.ANY, keyEventFilter);
        }

        setZoom(null);

        // Loads the content by its MIME type only; baseUrl and encoding are not passed to the
        // engine.
        webView.getEngine().loadContent(data, mimeType);
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public void dispose() {

    }

    @Override
    public boolean isVisible() {
        return webView.isVisible();
    }

    @Override
    public void zoomIn() {
        // Nothing
    }

    @Override
    public void zoomOut() {
        // Nothing
    }

    private void setZoom(Integer zoom) {
        if (zoom != null) {
            // Percent becomes a factor, for example 150 gives 1.5.
            webView.setZoom(zoom.intValue() / 100d);
        } else {
            Integer defaultZoom = UserSettings.WEB_VIEW_ZOOM.getInteger();
            // A missing setting or a zero setting falls back to 100 percent, so the zoom is never
            // set to 0.
            if (defaultZoom == null || defaultZoom.intValue() == 0) {
                defaultZoom = 100;
            }
            webView.setZoom(defaultZoom.intValue() / 100d);
        }
    }

}
