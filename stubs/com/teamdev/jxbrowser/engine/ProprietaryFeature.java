/*
 * Stand-in for the JxBrowser renderer (com.teamdev.jxbrowser, a commercial Chromium renderer that no
 * registry serves), with only the members the player calls. Pages are shown in a JavaFX WebView.
 */
package com.teamdev.jxbrowser.engine;

/**
 * Codecs that need to be enabled in Chromium. The JavaFX WebView of the stand-in plays what its own
 * media stack supports.
 */
public enum ProprietaryFeature {
    AAC,
    H_264,
    HEVC
}
