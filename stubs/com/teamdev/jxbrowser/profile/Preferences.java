/*
 * Stand-in for the JxBrowser renderer (com.teamdev.jxbrowser, a commercial Chromium renderer that no
 * registry serves), with only the members the player calls. Pages are shown in a JavaFX WebView.
 */
package com.teamdev.jxbrowser.profile;

/**
 * Preferences of a browser profile.
 */
public final class Preferences {

    private volatile boolean autofillEnabled = true;

    /**
     * Stops offering saved form data. The JavaFX WebView of the stand-in never offers any, so the
     * preference is only recorded.
     */
    public void disableAutofill() {
        autofillEnabled = false;
    }

    public boolean isAutofillEnabled() {
        return autofillEnabled;
    }
}
