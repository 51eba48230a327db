/*
 * Stand-in for the JxBrowser renderer (com.teamdev.jxbrowser, a commercial Chromium renderer that no
 * registry serves), with only the members the player calls. Pages are shown in a JavaFX WebView.
 */
package com.teamdev.jxbrowser.view.javafx;

import javafx.scene.layout.StackPane;

import com.teamdev.jxbrowser.browser.Browser;

/**
 * JavaFX node showing the pages of a {@link Browser}; its page fills it.
 */
public final class BrowserView extends StackPane {

    private final DragAndDrop dragAndDrop = new DragAndDrop(this);

    private BrowserView(Browser browser) {
        getChildren().add(browser.webView());
    }

    public static BrowserView newInstance(Browser browser) {
        return new BrowserView(browser);
    }

    public DragAndDrop dragAndDrop() {
        return dragAndDrop;
    }
}
