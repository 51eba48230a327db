// Stand-in for the JxBrowser renderer, which needs a licence this build does not have: Engine.newInstance refuses.
package com.teamdev.jxbrowser.logging;

/**
 * The renderer's java.util.logging logger "com.teamdev.jxbrowser" exists from the first use of this class on.
 */
public final class Logger {

    // Held here, because java.util.logging keeps its loggers only weakly.
    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger("com.teamdev.jxbrowser");

    private Logger() {
    }

    public static void level(Level level) {
        LOGGER.setLevel(switch (level) {
            case DEBUG -> java.util.logging.Level.FINE;
        });
    }
}
