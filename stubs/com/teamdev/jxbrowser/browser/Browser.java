// Stand-in for the JxBrowser renderer, which needs a licence this build does not have: Engine.newInstance refuses.
package com.teamdev.jxbrowser.browser;

import java.util.function.Consumer;

import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.profile.Profile;
import com.teamdev.jxbrowser.zoom.Zoom;

public interface Browser {
    String userAgent();
    void userAgent(String userAgent);
    String url();
    Navigation navigation();
    Zoom zoom();
    Profile profile();
    <C> void set(Class<C> callbackType, C callback);
    <E> void on(Class<E> eventType, Consumer<E> observer);
    void close();
}
