// Stand-in for the JxBrowser renderer, which needs a licence this build does not have: Engine.newInstance refuses.
package com.teamdev.jxbrowser.zoom;

public interface Zoom {
    void in();
    void out();
    void level(ZoomLevel level);
}
