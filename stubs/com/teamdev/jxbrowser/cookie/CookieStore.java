/*
 * Stand-in for the JxBrowser renderer (com.teamdev.jxbrowser, a commercial Chromium renderer that no
 * registry serves), with only the members the player calls. Pages are shown in a JavaFX WebView.
 */
package com.teamdev.jxbrowser.cookie;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * Cookies of the web pages. The JavaFX WebView keeps them in the JVM-wide default CookieHandler.
 */
public final class CookieStore {

    /**
     * Deletes all cookies.
     */
    public void deleteAll() {
        CookieHandler handler = CookieHandler.getDefault();
        if (handler instanceof CookieManager manager) {
            manager.getCookieStore().removeAll();
        } else {
            // WebView's own handler has no way to empty it, so it is replaced by an empty store
            // that accepts every cookie, as WebView's does.
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }
    }
}
