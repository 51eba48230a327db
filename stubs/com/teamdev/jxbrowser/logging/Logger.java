/*
 * Stand-in for the JxBrowser renderer (com.teamdev.jxbrowser, a commercial Chromium renderer that no
 * registry serves), with only the members the player calls. Pages are shown in a JavaFX WebView.
 */
package com.teamdev.jxbrowser.logging;

/**
 * The renderer logs through the java.util.logging logger "com.teamdev.jxbrowser", which exists from
 * the first use of this class on.
 */
public final class Logger {

    /**
     * Held here, because java.util.logging keeps its loggers only weakly.
     */
    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger("com.teamdev.jxbrowser");

    private Logger() {
    }

    /**
     * Sets the level of the renderer's messages.
     */
    public static void level(Level level) {
        LOGGER.setLevel(level.julLevel());
    }
}
