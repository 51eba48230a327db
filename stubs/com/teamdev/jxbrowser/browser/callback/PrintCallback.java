// Stand-in for the JxBrowser renderer, which needs a licence this build does not have: Engine.newInstance refuses.
package com.teamdev.jxbrowser.browser.callback;

public interface PrintCallback {
    void on(Params params, Action action);

    interface Params {
    }

    interface Action {
        void cancel();
    }
}
