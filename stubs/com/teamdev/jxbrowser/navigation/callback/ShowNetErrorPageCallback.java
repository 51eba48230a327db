/*
 * Stand-in for the JxBrowser renderer (com.teamdev.jxbrowser, a commercial Chromium renderer that no
 * registry serves), with only the members the player calls. Pages are shown in a JavaFX WebView.
 */
package com.teamdev.jxbrowser.navigation.callback;

import com.teamdev.jxbrowser.net.NetError;

/**
 * Called when a page can't be loaded because of a network error; the answer gives the page to show
 * instead.
 */
@FunctionalInterface
public interface ShowNetErrorPageCallback {

    Response on(Params params);

    /**
     * The failed load.
     */
    final class Params {

        private final String url;
        private final NetError error;

        public Params(String url, NetError error) {
            this.url = url;
            this.error = error;
        }

        public String url() {
            return url;
        }

        public NetError error() {
            return error;
        }
    }

    /**
     * Answer of the callback.
     */
    final class Response {

        private final String html;

        private Response(String html) {
            this.html = html;
        }

        /**
         * Shows the given HTML as the error page.
         */
        public static Response show(String html) {
            return new Response(html);
        }

        public String html() {
            return html;
        }
    }
}
