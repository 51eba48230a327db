/*
 * Stand-in for the JxBrowser renderer (com.teamdev.jxbrowser, a commercial Chromium renderer that no
 * registry serves), with only the members the player calls. Pages are shown in a JavaFX WebView.
 */
package com.teamdev.jxbrowser.view.javafx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.DragEvent;
import javafx.scene.input.MouseEvent;

import com.teamdev.jxbrowser.internal.FxThread;

/**
 * Dragging content into and out of a browser view.
 */
public final class DragAndDrop {

    private final EventHandler<Event> consumer = Event::consume;
    private final Node view;

    DragAndDrop(Node view) {
        this.view = view;
    }

    /**
     * Stops drags from starting in the page and drops onto it.
     */
    public void disable() {
        FxThread.run(() -> {
            view.addEventFilter(MouseEvent.DRAG_DETECTED, consumer);
            view.addEventFilter(DragEvent.ANY, consumer);
        });
    }
}
