/*
 * Stand-in for the JxBrowser renderer (com.teamdev.jxbrowser, a commercial Chromium renderer that no
 * registry serves), with only the members the player calls. Pages are shown in a JavaFX WebView.
 */
package com.teamdev.jxbrowser.frame;

import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import netscape.javascript.JSException;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.internal.FxThread;
import com.teamdev.jxbrowser.js.JsObject;

/**
 * A frame of a browser. The stand-in shows pages in one JavaFX WebView, whose document is the main
 * frame.
 */
public final class Frame {

    private static final Logger LOGGER = Logger.getLogger("com.teamdev.jxbrowser");

    private final Browser browser;

    public Frame(Browser browser) {
        this.browser = browser;
    }

    public boolean isMain() {
        return true;
    }

    public Browser browser() {
        return browser;
    }

    /**
     * Runs JavaScript in the frame's document and waits for the result.
     *
     * @return the result: a {@link JsObject} for a JavaScript object, a String, Number or Boolean
     * otherwise
     */
    @SuppressWarnings("unchecked")
    public <T> T executeJavaScript(String javaScript) {
        return (T) FxThread.call(() -> JsObject.wrap(browser.webView().getEngine().executeScript(javaScript)));
    }

    /**
     * Runs JavaScript in the frame's document without waiting; the callback gets the result. A
     * script that throws is logged and the callback is not called.
     */
    @SuppressWarnings("unchecked")
    public <T> void executeJavaScript(String javaScript, Consumer<T> callback) {
        FxThread.run(() -> {
            Object result;
            try {
                result = JsObject.wrap(browser.webView().getEngine().executeScript(javaScript));
            } catch (JSException ex) {
                LOGGER.log(Level.FINE, "JavaScript failed: " + ex.getMessage());
                return;
            }
            callback.accept((T) result);
        });
    }
}
