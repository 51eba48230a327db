/*
 * Stand-in for the JxBrowser renderer (com.teamdev.jxbrowser, a commercial Chromium renderer that no
 * registry serves), with only the members the player calls. Pages are shown in a JavaFX WebView.
 */
package com.teamdev.jxbrowser.profile;

/**
 * Profile of a browser, which holds its preferences.
 */
public final class Profile {

    private final Preferences preferences = new Preferences();

    public Preferences preferences() {
        return preferences;
    }
}
