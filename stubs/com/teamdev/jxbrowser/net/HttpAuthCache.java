/*
 * Stand-in for the JxBrowser renderer (com.teamdev.jxbrowser, a commercial Chromium renderer that no
 * registry serves), with only the members the player calls. Pages are shown in a JavaFX WebView.
 */
package com.teamdev.jxbrowser.net;

/**
 * Credentials given to web servers. The JavaFX WebView of the stand-in asks for none (a page that
 * needs them gets the server's answer 401), so none are ever kept here.
 */
public final class HttpAuthCache {

    /**
     * Forgets all credentials; the stand-in keeps none.
     */
    public void clear() {
        // Nothing is stored, see the class comment.
    }
}
