/*
 * Shows web content in a JxBrowser Browser inside a JavaFX BrowserView. All instances share one
 * static Engine, configured once from user settings. The constructor wires browser callbacks that
 * read state set by loadUrl and loadDataWithBaseURL: the play id, one-shot JavaScript, allowed
 * domains and requested zoom. A failed main-frame load interrupts the panel's item thread for that
 * play, and error pages are replaced by offline HTML. Pop-ups open in the same browser, while
 * printing and downloads are cancelled.
 */
package sk.dorvedor.slideshow.gui;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.CreatePopupCallback;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.browser.callback.PrintCallback;
import com.teamdev.jxbrowser.browser.callback.StartDownloadCallback;
import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.ProprietaryFeature;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.logging.Level;
import com.teamdev.jxbrowser.logging.Logger;
import com.teamdev.jxbrowser.navigation.callback.ShowHttpErrorPageCallback;
import com.teamdev.jxbrowser.navigation.callback.ShowNetErrorPageCallback;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.navigation.event.NavigationStarted;
import com.teamdev.jxbrowser.net.NetError;
import com.teamdev.jxbrowser.view.javafx.BrowserView;
import com.teamdev.jxbrowser.zoom.ZoomLevel;

import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogManager;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;

import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.JavaScriptApi;
import sk.dorvedor.slideshow.enums.WebViewType;
import sk.dorvedor.slideshow.gui.pane.ResizablePane;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Renders web pages using {@link Browser} from JxBrowser library. The concrete implementation depends on the settings.
 */
public class JxWebView extends AbstractWebView {

    private static final org.slf4j.Logger LOG = LoggerFactory.getLogger(JxWebView.class);

    /**
     * Volatile because loadUrl sets it and browser event callbacks read and clear it; the code
     * runs at most once per load.
     */
    private volatile String javascriptCode;
    /**
     * Kept so the zoom can be reapplied after each document load.
     */
    private volatile Integer requestedZoom;
    /**
     * One shared instance, so removeEventFilter can remove exactly the filter that addEventFilter
     * added.
     */
    private final EventHandler<? super KeyEvent> keyEventFilter = Event::consume;
    /**
     * Null when the local API setting is off; the injection callback then stores null as
     * window.SlideshowAPI.
     */
    private final JavaScriptApi javaScriptApi = UserSettings.WEB_VIEW_ALLOW_LOCAL_API.getBoolean() ? new JavaScriptApi() : null;
    /**
     * Play id of the latest load, passed to interruptIfPlayId when that load fails.
     */
    private int playId;
    private boolean showProgressBar;

    static {
        // Set up logger
        Logger.level(Level.DEBUG);
        // Replaces JxBrowser's java.util.logging handlers with an SLF4J bridge, so its DEBUG
        // output goes to the application log. Static blocks run in text order, so this happens
        // before the engine is created.
        java.util.logging.Logger jxBrowserLogger = LogManager.getLogManager().getLogger("com.teamdev.jxbrowser");
        for (Handler handler : jxBrowserLogger.getHandlers()) {
            jxBrowserLogger.removeHandler(handler);
        }
        jxBrowserLogger.addHandler(new SLF4JBridgeHandler());
    }

    /**
     * One engine for the whole JVM; each JxWebView opens its own Browser from it.
     */
    private static final Engine ENGINE;
    static {
        // Set up JxBrowser engine
        EngineOptions.Builder engineBuilder = EngineOptions
                .newBuilder(UserSettings.WEBVIEW_TYPE.getEnum(WebViewType.class) == WebViewType.CHROMIUM_HARDWARE ? RenderingMode.HARDWARE_ACCELERATED : RenderingMode.OFF_SCREEN)
                .licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
                .enableProprietaryFeature(ProprietaryFeature.AAC)
                .enableProprietaryFeature(ProprietaryFeature.H_264)
                .enableProprietaryFeature(ProprietaryFeature.HEVC)
                .enableAutoplay();
        // Both relaxations depend on the same single setting.
        if (UserSettings.WEB_VIEW_DISABLE_SECURITY.getBoolean()) {
            engineBuilder.disableWebSecurity();
            engineBuilder.allowFileAccessFromFiles();
        }
        ENGINE = Engine.newInstance(engineBuilder.build());
        // Clearing happens only once, when the class is first initialized, not per view.
        if (UserSettings.WEBVIEW_CLEAR_CACHE.getBoolean()) {
            ENGINE.httpCache().clear();
            ENGINE.httpAuthCache().clear();
            ENGINE.cookieStore().deleteAll();
        }
    }

    /**
     * Field initializers run after the static blocks, so ENGINE already exists here.
     */
    private final Browser browser = ENGINE.newBrowser();
    private final BrowserView browserView = BrowserView.newInstance(browser);

    public JxWebView(PlaylistPanel playlistPanel) {
        // Set user-agent
        String userAgent = UserSettings.REQUEST_USER_AGENT.getString();
        // A non-empty configured agent replaces the default; otherwise the build suffix is
        // appended to the browser's own agent.
        if (userAgent != null && !userAgent.isEmpty()) {
            browser.userAgent(userAgent);
        } else {
            browser.userAgent(browser.userAgent() + BuildInfo.USER_AGENT_SUFFIX);
        }

        // Disable dragging content
        browserView.dragAndDrop().disable();

        // Interrupt item thread on load error
        browser.navigation().on(FrameLoadFailed.class, event -> {
            // Only main-frame failures count, and ABORTED errors (cancelled requests) are ignored.
            // Clearing javascriptCode keeps it from running on the error page.
            if (event.frame().isMain() && event.error() != NetError.ABORTED) {
                LOG.warn("Can't load webpage '{}', error: {}", event.url(), event.error());
                javascriptCode = null;
                playlistPanel.getItemThread().interruptIfPlayId(playId);
            }
        });
        // Network errors show the offline page without logging; HTTP errors below are logged
        // first.
        browser.navigation().set(ShowNetErrorPageCallback.class, params -> ShowNetErrorPageCallback.Response.show(OfflinePageHtml.get()));
        browser.navigation().set(ShowHttpErrorPageCallback.class, params -> {
            LOG.warn("Can't load webpage '{}', error: {}", params.url(), params.httpStatus());
            return ShowHttpErrorPageCallback.Response.show(OfflinePageHtml.get());
        });

        // Limit navigation
        browser.navigation().on(NavigationStarted.class, event -> {
            // isDomainAllowed checks against allowedDomains, which loadUrl sets and
            // loadDataWithBaseURL resets to null.
            if (!isDomainAllowed(event.url())) {
                event.navigation().stop();
            }
        });

        // Inject script
        browser.set(InjectJsCallback.class, params -> {
            // Runs for each frame before its scripts, so page code can reach window.SlideshowAPI.
            JsObject window = (JsObject) params.frame().executeJavaScript("window");
            window.putProperty("SlideshowAPI", javaScriptApi);
            return InjectJsCallback.Response.proceed();
        });

        // Set zoom and custom JavaScript code
        browser.navigation().on(FrameDocumentLoadFinished.class, event -> {
            // Reapplied on every frame load, so a page that changes zoom is reset to the requested
            // level.
            setZoom(requestedZoom);
            // The code runs only in the main frame; clearing it afterwards keeps later frame loads
            // and reloads from running it again.
            if (javascriptCode != null && event.frame().isMain()) {
                LOG.trace("Executing JavaScript code on '{}'", event.frame().browser().url());
                event.frame().executeJavaScript(javascriptCode, ignore -> {
                });
                javascriptCode = null;
            }
        });

        // Pop-ups
        browser.set(CreatePopupCallback.class, params -> {
            // The pop-up's target replaces the current page and the new window is suppressed, so
            // the view never opens extra windows.
            browser.navigation().loadUrl(params.targetUrl());
            return CreatePopupCallback.Response.suppress();
        });
        // Disable Print dialog
        browser.set(PrintCallback.class, (params, action) -> action.cancel());
        // Disable Show save dialog
        browser.set(StartDownloadCallback.class, (params, tell) -> tell.cancel());

        // Log console messages
        browser.on(ConsoleMessageReceived.class, event -> LOG.trace("Browser console {}: {}", event.consoleMessage().level(), event.consoleMessage().message()));

        // Disable auto-fill
        browser.profile().preferences().disableAutofill();
    }

    @Override
    public void hide() {
        // Blocks until the blank page loads, so the previous page has stopped before the view is
        // hidden.
        browser.navigation().loadUrlAndWait("about:blank");
        browserView.setVisible(false);
    }

    @Override
    public void show() {
        browserView.setVisible(true);
        // The parent must be a ResizablePane; the size is clamped at 0 so a negative inner size is
        // never used.
        browserView.setPrefWidth(Math.max(((ResizablePane) browserView.getParent()).getInnerWidth(), 0));
        browserView.setPrefHeight(Math.max(((ResizablePane) browserView.getParent()).getInnerHeight(), 0));
    }

    @Override
    public void loadUrl(String url, int playId, boolean processKeys, String javascriptCode, List<String> allowedDomains, Integer zoom, boolean showProgressBar) {
        // State is stored before navigation starts, because the load callbacks read it.
        this.playId = playId;
        this.javascriptCode = javascriptCode;
        this.allowedDomains = allowedDomains;
        this.showProgressBar = showProgressBar;
        // When keys are not processed, the filter consumes every key event before the page can see
        // it.
        if (processKeys) {
            browserView.removeEventFilter(KeyEvent.ANY, keyEventFilter);
        } else {
            browserView.addEventFilter(KeyEvent.ANY, keyEventFilter);
        }
        setZoom(zoom);
        browser.navigation().loadUrl(url);
    }

    /**
     * Resets the per-URL state, so no injected code, domain list or progress bar carries over from
     * an earlier loadUrl.
     */
    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, int playId, boolean processKeys) {
        this.playId = playId;
        javascriptCode = null;
        allowedDomains = null;
        showProgressBar = false;
        if (processKeys) {
            browserView.removeEventFilter(KeyEvent.ANY, keyEventFilter);
        } else {
            browserView.addEventFilter(KeyEvent.ANY, keyEventFilter);
        }
        setZoom(null);
        browser.navigation().loadHtml(data);
    }

    @Override
    public BrowserView getWebView() {
        return browserView;
    }

    @Override
    public void dispose() {
        // Closes only this view's browser; the shared engine stays open for other views.
        browser.close();
    }

    @Override
    public boolean isVisible() {
        return browserView.isVisible();
    }

    @Override
    public void zoomIn() {
        browser.zoom().in();
    }

    @Override
    public void zoomOut() {
        browser.zoom().out();
    }

    private void setZoom(Integer zoom) {
        // Stored even when null, so the load callback reapplies the default zoom rather than an
        // older value.
        this.requestedZoom = zoom;
        if (zoom != null) {
            // Percent to factor: 150 becomes level 1.5.
            browser.zoom().level(ZoomLevel.of(zoom / 100.0));
        } else {
            Integer defaultZoom = UserSettings.WEB_VIEW_ZOOM.getInteger();
            // A missing or zero setting falls back to 100, which gives level 1.0.
            if (defaultZoom == null || defaultZoom == 0) {
                defaultZoom = 100;
            }
            browser.zoom().level(ZoomLevel.of(defaultZoom / 100.0));
        }
    }

}
