/*
 * Stand-in for the JxBrowser renderer (com.teamdev.jxbrowser, a commercial Chromium renderer that no
 * registry serves), with only the members the player calls. Pages are shown in a JavaFX WebView.
 */
package com.teamdev.jxbrowser.browser.callback;

/**
 * Called when a page opens a pop-up window (window.open or a link to a new window). Without this
 * callback the stand-in blocks pop-ups.
 */
@FunctionalInterface
public interface CreatePopupCallback {

    Response on(Params params);

    /**
     * The pop-up to be created.
     */
    final class Params {

        private final String targetUrl;

        public Params(String targetUrl) {
            this.targetUrl = targetUrl;
        }

        /**
         * @return URL the pop-up would open
         */
        public String targetUrl() {
            return targetUrl;
        }
    }

    /**
     * Answer of the callback.
     */
    final class Response {

        private static final Response SUPPRESS = new Response();

        private Response() {
        }

        /**
         * No pop-up window is created.
         */
        public static Response suppress() {
            return SUPPRESS;
        }
    }
}
