/*
 * Stand-in for the JxBrowser renderer (com.teamdev.jxbrowser, a commercial Chromium renderer that no
 * registry serves), with only the members the player calls. Pages are shown in a JavaFX WebView.
 */
package com.teamdev.jxbrowser.event;

/**
 * Receives events of one type.
 */
@FunctionalInterface
public interface Observer<E> {

    void on(E event);
}
