// Stand-in for the JxBrowser renderer, which needs a licence this build does not have: Engine.newInstance refuses.
package com.teamdev.jxbrowser.js;

public interface JsObject {
    void putProperty(String name, Object value);
}
