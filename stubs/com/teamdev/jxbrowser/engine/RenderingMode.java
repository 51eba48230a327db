/*
 * Stand-in for the JxBrowser renderer (com.teamdev.jxbrowser, a commercial Chromium renderer that no
 * registry serves), with only the members the player calls. Pages are shown in a JavaFX WebView.
 */
package com.teamdev.jxbrowser.engine;

/**
 * How pages are drawn. The JavaFX WebView of the stand-in draws the same way in both modes.
 */
public enum RenderingMode {
    HARDWARE_ACCELERATED,
    OFF_SCREEN
}
