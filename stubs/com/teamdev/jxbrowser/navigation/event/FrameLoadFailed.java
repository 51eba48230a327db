/*
 * Stand-in for the JxBrowser renderer (com.teamdev.jxbrowser, a commercial Chromium renderer that no
 * registry serves), with only the members the player calls. Pages are shown in a JavaFX WebView.
 */
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.net.NetError;

/**
 * Loading a document into a frame failed or was stopped ({@link NetError#ABORTED}).
 */
public final class FrameLoadFailed {

    private final Frame frame;
    private final String url;
    private final NetError error;

    public FrameLoadFailed(Frame frame, String url, NetError error) {
        this.frame = frame;
        this.url = url;
        this.error = error;
    }

    public Frame frame() {
        return frame;
    }

    public String url() {
        return url;
    }

    public NetError error() {
        return error;
    }
}
