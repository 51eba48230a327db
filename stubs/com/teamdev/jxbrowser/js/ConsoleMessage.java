/*
 * Stand-in for the JxBrowser renderer (com.teamdev.jxbrowser, a commercial Chromium renderer that no
 * registry serves), with only the members the player calls. Pages are shown in a JavaFX WebView.
 */
package com.teamdev.jxbrowser.js;

/**
 * A message that a page wrote to its console.
 */
public final class ConsoleMessage {

    private final String level;
    private final String message;

    public ConsoleMessage(String level, String message) {
        this.level = level;
        this.message = message;
    }

    /**
     * @return the console method used: "log", "info", "warn", "error" or "debug"
     */
    public String level() {
        return level;
    }

    public String message() {
        return message;
    }
}
