/*
 * Stand-in for the JxBrowser renderer (com.teamdev.jxbrowser, a commercial Chromium renderer that no
 * registry serves), with only the members the player calls. Pages are shown in a JavaFX WebView.
 */
package com.teamdev.jxbrowser.navigation.callback;

/**
 * Called when a server answers with an HTTP error; the answer gives the page to show instead. The
 * JavaFX WebView of the stand-in does not tell HTTP status codes, so it shows the server's own
 * error page and never calls this callback.
 */
@FunctionalInterface
public interface ShowHttpErrorPageCallback {

    Response on(Params params);

    /**
     * The failed request.
     */
    final class Params {

        private final String url;
        private final int httpStatus;

        public Params(String url, int httpStatus) {
            this.url = url;
            this.httpStatus = httpStatus;
        }

        public String url() {
            return url;
        }

        public int httpStatus() {
            return httpStatus;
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
