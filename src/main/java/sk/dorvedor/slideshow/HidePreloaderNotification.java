package sk.dorvedor.slideshow;

import javafx.application.Preloader;

/**
 * Sent by {@link MainApp} once its window is shown; {@link StartupPreloader} then hides the
 * loading screen.
 */
public class HidePreloaderNotification implements Preloader.PreloaderNotification {
}
