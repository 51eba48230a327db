// Stand-in for the JxBrowser renderer, which needs a licence this build does not have: Engine.newInstance refuses.
package com.teamdev.jxbrowser.zoom;

public final class ZoomLevel {

    private ZoomLevel() {
    }

    public static ZoomLevel of(double factor) {
        return new ZoomLevel();
    }
}
