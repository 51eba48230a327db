// Stand-in for the JxBrowser renderer, which needs a licence this build does not have: Engine.newInstance refuses.
package com.teamdev.jxbrowser.view.javafx;

import javafx.scene.layout.Region;

import com.teamdev.jxbrowser.browser.Browser;

public abstract class BrowserView extends Region {

    private BrowserView() {
    }

    /**
     * Can't be reached: no {@link Browser} exists without a licensed engine.
     */
    public static BrowserView newInstance(Browser browser) {
        throw new IllegalStateException("no JxBrowser licence");
    }

    public abstract DragAndDrop dragAndDrop();
}
