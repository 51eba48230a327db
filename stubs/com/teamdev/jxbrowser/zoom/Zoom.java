/*
 * Stand-in for the JxBrowser renderer (com.teamdev.jxbrowser, a commercial Chromium renderer that no
 * registry serves), with only the members the player calls. Pages are shown in a JavaFX WebView.
 */
package com.teamdev.jxbrowser.zoom;

import javafx.scene.web.WebView;

import com.teamdev.jxbrowser.internal.FxThread;

/**
 * Zoom of the pages of one browser.
 */
public final class Zoom {

    /**
     * Steps of {@link #in()} and {@link #out()}, as in Chromium.
     */
    private static final double[] STEPS = {0.25, 0.33, 0.5, 0.67, 0.75, 0.8, 0.9, 1.0, 1.1, 1.25, 1.5, 1.75, 2.0, 2.5, 3.0, 4.0, 5.0};
    private static final double EPSILON = 0.001;

    private final WebView webView;

    public Zoom(WebView webView) {
        this.webView = webView;
    }

    public void level(ZoomLevel level) {
        FxThread.run(() -> webView.setZoom(level.value()));
    }

    /**
     * Zooms in to the next step.
     */
    public void in() {
        FxThread.run(() -> {
            double current = webView.getZoom();
            for (double step : STEPS) {
                if (step > current + EPSILON) {
                    webView.setZoom(step);
                    return;
                }
            }
        });
    }

    /**
     * Zooms out to the previous step.
     */
    public void out() {
        FxThread.run(() -> {
            double current = webView.getZoom();
            for (int i = STEPS.length - 1; i >= 0; i--) {
                if (STEPS[i] < current - EPSILON) {
                    webView.setZoom(STEPS[i]);
                    return;
                }
            }
        });
    }
}
