/*
 * Stand-in for the JxBrowser renderer (com.teamdev.jxbrowser, a commercial Chromium renderer that no
 * registry serves), with only the members the player calls. Pages are shown in a JavaFX WebView.
 */
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.frame.Frame;

/**
 * Called for every new document of a frame before {@code FrameDocumentLoadFinished}, to put Java
 * objects into its JavaScript.
 */
@FunctionalInterface
public interface InjectJsCallback {

    Response on(Params params);

    /**
     * The frame whose document was created.
     */
    final class Params {

        private final Frame frame;

        public Params(Frame frame) {
            this.frame = frame;
        }

        public Frame frame() {
            return frame;
        }
    }

    /**
     * Answer of the callback.
     */
    final class Response {

        private static final Response PROCEED = new Response();

        private Response() {
        }

        /**
         * Goes on loading the document.
         */
        public static Response proceed() {
            return PROCEED;
        }
    }
}
