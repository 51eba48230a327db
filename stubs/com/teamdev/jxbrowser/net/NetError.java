/*
 * Stand-in for the JxBrowser renderer (com.teamdev.jxbrowser, a commercial Chromium renderer that no
 * registry serves), with only the members the player calls. Pages are shown in a JavaFX WebView.
 */
package com.teamdev.jxbrowser.net;

/**
 * Why a page could not be loaded.
 */
public enum NetError {
    /**
     * The load was stopped or replaced by another one.
     */
    ABORTED,
    /**
     * The server's name is unknown.
     */
    NAME_NOT_RESOLVED,
    /**
     * The server refused the connection.
     */
    CONNECTION_REFUSED,
    /**
     * The server did not answer in time.
     */
    TIMED_OUT,
    /**
     * Any other failure.
     */
    FAILED
}
