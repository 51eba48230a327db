/*
 * Stand-in for the JxBrowser renderer (com.teamdev.jxbrowser, a commercial Chromium renderer that no
 * registry serves), with only the members the player calls. Pages are shown in a JavaFX WebView.
 */
package com.teamdev.jxbrowser.navigation;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.internal.FxThread;

/**
 * Loading of pages in a browser.
 */
public final class Navigation {

    /**
     * Longest wait of {@link #loadUrlAndWait(String)}.
     */
    private static final long LOAD_TIMEOUT_SECONDS = 45;

    private final Browser browser;

    public Navigation(Browser browser) {
        this.browser = browser;
    }

    public void loadUrl(String url) {
        FxThread.run(() -> engine().load(url));
    }

    /**
     * Loads the URL and waits until it is loaded, failed or stopped, at most 45 s. On the JavaFX
     * thread, which the WebView needs for loading, it can't wait and returns after starting.
     */
    public void loadUrlAndWait(String url) {
        CountDownLatch done = new CountDownLatch(1);
        FxThread.run(() -> {
            Worker<Void> worker = engine().getLoadWorker();
            engine().load(url);
            if (isFinished(worker.getState())) {
                done.countDown();
                return;
            }
            worker.stateProperty().addListener(new ChangeListener<>() {
                @Override
                public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldState, Worker.State newState) {
                    if (isFinished(newState)) {
                        worker.stateProperty().removeListener(this);
                        done.countDown();
                    }
                }
            });
        });
        if (Platform.isFxApplicationThread()) {
            return;
        }
        try {
            done.await(LOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Shows the HTML text as the page.
     */
    public void loadHtml(String html) {
        FxThread.run(() -> engine().loadContent(html, "text/html"));
    }

    /**
     * Stops the current load.
     */
    public void stop() {
        FxThread.run(() -> engine().getLoadWorker().cancel());
    }

    /**
     * Adds an observer of a navigation event (NavigationStarted, FrameLoadFailed,
     * FrameDocumentLoadFinished).
     */
    public <E> void on(Class<E> eventType, Observer<E> observer) {
        browser.on(eventType, observer);
    }

    /**
     * Sets a navigation callback (ShowNetErrorPageCallback, ShowHttpErrorPageCallback).
     */
    public <C> void set(Class<C> callbackType, C callback) {
        browser.set(callbackType, callback);
    }

    private WebEngine engine() {
        return browser.webView().getEngine();
    }

    private static boolean isFinished(Worker.State state) {
        return state == Worker.State.SUCCEEDED || state == Worker.State.FAILED || state == Worker.State.CANCELLED;
    }
}
