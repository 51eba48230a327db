// Stand-in for the JxBrowser renderer, which needs a licence this build does not have: Engine.newInstance refuses.
package com.teamdev.jxbrowser.browser.event;

public interface ConsoleMessageReceived {
    ConsoleMessage consoleMessage();

    interface ConsoleMessage {
        String level();
        String message();
    }
}
