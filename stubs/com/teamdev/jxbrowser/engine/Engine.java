// Stand-in for the JxBrowser renderer, which needs a licence this build does not have: Engine.newInstance refuses.
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.cookie.CookieStore;
import com.teamdev.jxbrowser.net.HttpAuthCache;
import com.teamdev.jxbrowser.net.HttpCache;

public interface Engine {

    /**
     * Always throws IllegalStateException: the renderer runs only with a valid licence key, and this build has none.
     */
    static Engine newInstance(EngineOptions options) {
        throw new IllegalStateException("The JxBrowser licence key is not valid: this build has no JxBrowser licence");
    }

    Browser newBrowser();
    HttpCache httpCache();
    HttpAuthCache httpAuthCache();
    CookieStore cookieStore();
}
