/*
 * Stand-in for the JxBrowser renderer (com.teamdev.jxbrowser, a commercial Chromium renderer that no
 * registry serves), with only the members the player calls. Pages are shown in a JavaFX WebView.
 */
package com.teamdev.jxbrowser.zoom;

/**
 * Zoom factor of a page, 1.0 for 100 %.
 */
public final class ZoomLevel {

    private final double value;

    private ZoomLevel(double value) {
        this.value = value;
    }

    /**
     * @param value zoom factor, e.g. 1.5 for 150 %
     */
    public static ZoomLevel of(double value) {
        if (!(value > 0)) {
            throw new IllegalArgumentException("Zoom level must be positive: " + value);
        }
        return new ZoomLevel(value);
    }

    public double value() {
        return value;
    }

    @Override
    public String toString() {
        return Math.round(value * 100) + "%";
    }
}
