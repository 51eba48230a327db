// Stand-in for the JxBrowser renderer, which needs a licence this build does not have: Engine.newInstance refuses.
package com.teamdev.jxbrowser.frame;

import java.util.function.Consumer;

import com.teamdev.jxbrowser.browser.Browser;

public interface Frame {
    boolean isMain();
    Browser browser();
    Object executeJavaScript(String javaScript);
    void executeJavaScript(String javaScript, Consumer<Object> callback);
}
