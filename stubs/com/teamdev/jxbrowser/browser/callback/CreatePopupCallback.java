// Stand-in for the JxBrowser renderer, which needs a licence this build does not have: Engine.newInstance refuses.
package com.teamdev.jxbrowser.browser.callback;

public interface CreatePopupCallback {
    Response on(Params params);

    interface Params {
        String targetUrl();
    }

    final class Response {
        private Response() {
        }

        public static Response suppress() {
            return new Response();
        }
    }
}
