/*
 * Stand-in for the JxBrowser renderer (com.teamdev.jxbrowser, a commercial Chromium renderer that no
 * registry serves), with only the members the player calls. Pages are shown in a JavaFX WebView.
 */
package com.teamdev.jxbrowser.browser.callback;

/**
 * Called when a page asks to print. The JavaFX WebView of the stand-in has no print dialog
 * (window.print() does nothing there), so nothing is printed whatever this callback says.
 */
@FunctionalInterface
public interface PrintCallback {

    void on(Params params, Action action);

    /**
     * The print request.
     */
    final class Params {
    }

    /**
     * Decision about the print request.
     */
    interface Action {

        /**
         * Prints nothing.
         */
        void cancel();
    }
}
