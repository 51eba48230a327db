// Stand-in for the JxBrowser renderer, which needs a licence this build does not have: Engine.newInstance refuses.
package com.teamdev.jxbrowser.navigation;

import java.util.function.Consumer;

public interface Navigation {
    void loadUrl(String url);
    void loadUrlAndWait(String url);
    void loadHtml(String html);
    void stop();
    <C> void set(Class<C> callbackType, C callback);
    <E> void on(Class<E> eventType, Consumer<E> observer);
}
