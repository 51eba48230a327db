/*
 * Stand-in for the JxBrowser renderer (com.teamdev.jxbrowser, a commercial Chromium renderer that no
 * registry serves), with only the members the player calls. Pages are shown in a JavaFX WebView.
 */
package com.teamdev.jxbrowser.browser;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

import com.teamdev.jxbrowser.browser.callback.CreatePopupCallback;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.internal.FxThread;
import com.teamdev.jxbrowser.js.ConsoleMessage;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.navigation.callback.ShowNetErrorPageCallback;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.navigation.event.NavigationStarted;
import com.teamdev.jxbrowser.net.NetError;
import com.teamdev.jxbrowser.profile.Profile;
import com.teamdev.jxbrowser.zoom.Zoom;

/**
 * A web browser of an {@link Engine}, showing its pages in a JavaFX WebView. Events are given to the
 * observers on the JavaFX thread.
 * <p>
 * Callbacks the stand-in calls: {@link InjectJsCallback}, {@link CreatePopupCallback} and
 * {@link ShowNetErrorPageCallback}. The WebView gives no HTTP status codes, has no print dialog and
 * makes no downloads, so ShowHttpErrorPageCallback, PrintCallback and StartDownloadCallback are
 * kept but never called.
 */
public final class Browser {

    private static final Logger LOGGER = Logger.getLogger("com.teamdev.jxbrowser");

    private static final String CONSOLE_BRIDGE_NAME = "__jxbrowserConsole";
    /**
     * Sends what a page writes to its console to {@link ConsoleBridge}, keeping the console's own
     * output.
     */
    private static final String CONSOLE_HOOK_SCRIPT = "(function (bridge) {"
            + "  if (!bridge || console.__jxbrowserHooked) { return; }"
            + "  ['log', 'info', 'warn', 'error', 'debug'].forEach(function (level) {"
            + "    var original = console[level];"
            + "    console[level] = function () {"
            + "      try { bridge.message(level, Array.prototype.join.call(arguments, ' ')); } catch (e) { }"
            + "      if (original) { original.apply(console, arguments); }"
            + "    };"
            + "  });"
            + "  console.__jxbrowserHooked = true;"
            + "})(window." + CONSOLE_BRIDGE_NAME + ");";

    private final Engine engine;
    private final Frame mainFrame = new Frame(this);
    private final Navigation navigation = new Navigation(this);
    private final Profile profile = new Profile();
    private final Map<Class<?>, Object> callbacks = new ConcurrentHashMap<>();
    private final Map<Class<?>, List<Observer<?>>> observers = new ConcurrentHashMap<>();
    /**
     * Held here, because the page holds Java objects only weakly.
     */
    private final ConsoleBridge consoleBridge = new ConsoleBridge();
    private final WebView webView;
    private final Zoom zoom;

    /**
     * Set for each document once the callbacks were given it; used on the JavaFX thread only.
     */
    private boolean documentInjected;
    /**
     * Hidden engine of a pop-up whose URL is not known yet.
     */
    private WebEngine popupEngine;
    private volatile boolean closed;

    public Browser(Engine engine) {
        this.engine = engine;
        this.webView = FxThread.call(this::createWebView);
        this.zoom = new Zoom(webView);
    }

    /**
     * The WebView that shows this browser's pages.
     */
    public WebView webView() {
        return webView;
    }

    public Navigation navigation() {
        return navigation;
    }

    public Profile profile() {
        return profile;
    }

    public Zoom zoom() {
        return zoom;
    }

    public String userAgent() {
        return FxThread.call(() -> webView.getEngine().getUserAgent());
    }

    public void userAgent(String userAgent) {
        FxThread.run(() -> webView.getEngine().setUserAgent(userAgent));
    }

    /**
     * @return URL of the page shown
     */
    public String url() {
        return FxThread.call(() -> webView.getEngine().getLocation());
    }

    /**
     * Sets the callback of the given type, replacing an earlier one.
     */
    public <C> void set(Class<C> callbackType, C callback) {
        callbacks.put(callbackType, callback);
    }

    /**
     * Adds an observer of the given event type.
     */
    public <E> void on(Class<E> eventType, Observer<E> observer) {
        observers.computeIfAbsent(eventType, type -> new CopyOnWriteArrayList<>()).add(observer);
    }

    /**
     * Closes the browser: the page is stopped and emptied, no more events are given.
     */
    public void close() {
        closed = true;
        callbacks.clear();
        observers.clear();
        FxThread.run(() -> {
            webView.getEngine().getLoadWorker().cancel();
            webView.getEngine().load(null);
            popupEngine = null;
        });
    }

    private WebView createWebView() {
        WebView view = new WebView();
        view.setContextMenuEnabled(false);
        WebEngine web = view.getEngine();
        web.setUserDataDirectory(engine.userDataDirectory().toFile());
        web.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> onStateChanged(web, newState));
        web.documentProperty().addListener((observable, oldDocument, newDocument) -> {
            if (newDocument != null) {
                injectDocument(web);
            }
        });
        web.locationProperty().addListener((observable, oldLocation, newLocation) -> {
            if (newLocation != null && !newLocation.isEmpty()) {
                fire(NavigationStarted.class, new NavigationStarted(navigation, newLocation));
            }
        });
        web.setCreatePopupHandler(features -> createPopup());
        return view;
    }

    private void onStateChanged(WebEngine web, Worker.State state) {
        switch (state) {
            case SCHEDULED -> documentInjected = false;
            case SUCCEEDED -> {
                injectDocument(web);
                fire(FrameDocumentLoadFinished.class, new FrameDocumentLoadFinished(mainFrame));
            }
            case FAILED -> onLoadFailed(web, web.getLocation(), toNetError(web.getLoadWorker().getException()));
            case CANCELLED -> fire(FrameLoadFailed.class, new FrameLoadFailed(mainFrame, web.getLocation(), NetError.ABORTED));
            default -> {
                // READY and RUNNING need nothing
            }
        }
    }

    private void onLoadFailed(WebEngine web, String url, NetError error) {
        LOGGER.log(Level.FINE, "Can't load " + url + ": " + error);
        ShowNetErrorPageCallback callback = callback(ShowNetErrorPageCallback.class);
        if (callback != null) {
            ShowNetErrorPageCallback.Response response = callback.on(new ShowNetErrorPageCallback.Params(url, error));
            if (response != null && response.html() != null) {
                // Queued before the observers run, so it comes before any load they start.
                Platform.runLater(() -> {
                    if (!closed) {
                        web.loadContent(response.html(), "text/html");
                    }
                });
            }
        }
        fire(FrameLoadFailed.class, new FrameLoadFailed(mainFrame, url, error));
    }

    /**
     * Gives a new document the console bridge and the {@link InjectJsCallback}, once per document.
     */
    private void injectDocument(WebEngine web) {
        if (documentInjected || closed) {
            return;
        }
        documentInjected = true;
        try {
            if (hasObservers(ConsoleMessageReceived.class)) {
                ((JSObject) web.executeScript("window")).setMember(CONSOLE_BRIDGE_NAME, consoleBridge);
                web.executeScript(CONSOLE_HOOK_SCRIPT);
            }
            InjectJsCallback callback = callback(InjectJsCallback.class);
            if (callback != null) {
                callback.on(new InjectJsCallback.Params(mainFrame));
            }
        } catch (RuntimeException ex) {
            LOGGER.log(Level.WARNING, "Can't prepare the document of " + web.getLocation(), ex);
        }
    }

    /**
     * Lets a hidden engine find the pop-up's URL, then hands it to the {@link CreatePopupCallback},
     * whose only answer is to create no pop-up. Without the callback pop-ups are blocked.
     */
    private WebEngine createPopup() {
        CreatePopupCallback callback = callback(CreatePopupCallback.class);
        if (callback == null || closed) {
            return null;
        }
        WebEngine popup = new WebEngine();
        popupEngine = popup;
        popup.locationProperty().addListener((observable, oldLocation, newLocation) -> {
            if (newLocation == null || newLocation.isEmpty() || popupEngine != popup) {
                return;
            }
            popupEngine = null;
            Platform.runLater(() -> popup.load(null));
            callback.on(new CreatePopupCallback.Params(newLocation));
        });
        return popup;
    }

    @SuppressWarnings("unchecked")
    private <C> C callback(Class<C> callbackType) {
        return (C) callbacks.get(callbackType);
    }

    private boolean hasObservers(Class<?> eventType) {
        List<Observer<?>> list = observers.get(eventType);
        return list != null && !list.isEmpty();
    }

    @SuppressWarnings("unchecked")
    private <E> void fire(Class<E> eventType, E event) {
        if (closed) {
            return;
        }
        List<Observer<?>> list = observers.get(eventType);
        if (list == null) {
            return;
        }
        for (Observer<?> observer : list) {
            try {
                ((Observer<E>) observer).on(event);
            } catch (RuntimeException ex) {
                LOGGER.log(Level.WARNING, "Observer of " + eventType.getSimpleName() + " failed", ex);
            }
        }
    }

    /**
     * The WebView tells the failure only by the message of its exception, e.g. "Unknown host".
     */
    private static NetError toNetError(Throwable exception) {
        String message = exception != null && exception.getMessage() != null ? exception.getMessage().toLowerCase(Locale.ROOT) : "";
        if (message.contains("unknown host")) {
            return NetError.NAME_NOT_RESOLVED;
        } else if (message.contains("connection refused")) {
            return NetError.CONNECTION_REFUSED;
        } else if (message.contains("timed out")) {
            return NetError.TIMED_OUT;
        }
        return NetError.FAILED;
    }

    /**
     * Receives the console messages of the pages; public, because page scripts call it.
     */
    public final class ConsoleBridge {

        public void message(String level, String message) {
            fire(ConsoleMessageReceived.class, new ConsoleMessageReceived(new ConsoleMessage(level, message)));
        }
    }
}
