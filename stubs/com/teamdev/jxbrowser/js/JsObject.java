/*
 * Stand-in for the JxBrowser renderer (com.teamdev.jxbrowser, a commercial Chromium renderer that no
 * registry serves), with only the members the player calls. Pages are shown in a JavaFX WebView.
 */
package com.teamdev.jxbrowser.js;

import netscape.javascript.JSObject;

import com.teamdev.jxbrowser.internal.FxThread;

/**
 * A JavaScript object of a page.
 */
public final class JsObject {

    private final JSObject object;

    public JsObject(JSObject object) {
        this.object = object;
    }

    /**
     * Sets a property of the object; a Java object is exposed to the page's scripts with its public
     * methods. Keep a reference to it, because the page holds it only weakly.
     */
    public void putProperty(String name, Object value) {
        FxThread.call(() -> {
            object.setMember(name, value);
            return null;
        });
    }

    /**
     * Wraps a value returned by the WebView: objects become JsObjects, other values stay as they are.
     */
    public static Object wrap(Object value) {
        return value instanceof JSObject jsObject ? new JsObject(jsObject) : value;
    }
}
