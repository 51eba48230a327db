/*
 * Stand-in for the JxBrowser renderer (com.teamdev.jxbrowser, a commercial Chromium renderer that no
 * registry serves), with only the members the player calls. Pages are shown in a JavaFX WebView.
 */
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.navigation.Navigation;

/**
 * A navigation to a new URL started; it can still be stopped through {@link #navigation()}.
 */
public final class NavigationStarted {

    private final Navigation navigation;
    private final String url;

    public NavigationStarted(Navigation navigation, String url) {
        this.navigation = navigation;
        this.url = url;
    }

    public Navigation navigation() {
        return navigation;
    }

    public String url() {
        return url;
    }
}
