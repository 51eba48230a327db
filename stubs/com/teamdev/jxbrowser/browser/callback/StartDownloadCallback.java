/*
 * Stand-in for the JxBrowser renderer (com.teamdev.jxbrowser, a commercial Chromium renderer that no
 * registry serves), with only the members the player calls. Pages are shown in a JavaFX WebView.
 */
package com.teamdev.jxbrowser.browser.callback;

/**
 * Called when a page starts a download. The JavaFX WebView of the stand-in never downloads files
 * (content it can't show is not loaded), so nothing is downloaded whatever this callback says.
 */
@FunctionalInterface
public interface StartDownloadCallback {

    void on(Params params, Action tell);

    /**
     * The download request.
     */
    final class Params {
    }

    /**
     * Decision about the download.
     */
    interface Action {

        /**
         * Downloads nothing.
         */
        void cancel();
    }
}
