// Stand-in for the JxBrowser renderer, which needs a licence this build does not have: Engine.newInstance refuses.
package com.teamdev.jxbrowser.navigation.callback;

public interface ShowHttpErrorPageCallback {
    Response on(Params params);

    interface Params {
        String url();
        int httpStatus();
    }

    final class Response {
        private Response() {
        }

        public static Response show(String html) {
            return new Response();
        }
    }
}
