/*
 * Shows a short message label over the main window's root pane. showToast hands all the work to
 * the JavaFX application thread, where it finds the root through getRoot, adds a styled label that
 * starts transparent, and plays fade in, pause and fade out before removing it. Each call gets its
 * own label, so several toasts can be shown at once.
 */
package sk.dorvedor.slideshow.userinput;

import java.util.NoSuchElementException;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.MainApp;

/**
 * Shows short messages (toasts) at the bottom of the main window.
 */
public class ToastHelper {

    private static final Logger LOG = LoggerFactory.getLogger(ToastHelper.class);

    private static final Duration FADE_DURATION = Duration.millis(300);

    /**
     * Shows the text over the content for the given time, then fades it out. Can be called from any
     * thread.
     *
     * @param text    message
     * @param seconds how long the message stays visible
     */
    public static void showToast(String text, int seconds) {
        LOG.debug("Toast: {}", text);
        // The scene graph may only change on the JavaFX application thread, which is why callers
        // can use any thread.
        Platform.runLater(() -> {
            StackPane root = getRoot();
            if (root == null) {
                LOG.warn("Can't show toast, there is no main window: {}", text);
                return;
            }
            Label toast = new Label(text);
            toast.setWrapText(true);
            // 80 % of the root width but at least 200 px: 1920 gives 1536, and a root not yet laid
            // out with width 0 gives 200.
            toast.setMaxWidth(Math.max(root.getWidth() * 0.8, 200));
            // Clicks go through the label to the content underneath.
            toast.setMouseTransparent(true);
            toast.setStyle("-fx-background-color: rgba(30, 33, 41, 0.9); -fx-text-fill: #FFFEF4; -fx-font-size: 18px; "
                    + "-fx-padding: 10 20 10 20; -fx-background-radius: 20;");
            StackPane.setAlignment(toast, Pos.BOTTOM_CENTER);
            StackPane.setMargin(toast, new Insets(0, 0, 60, 0));
            // FadeTransition with only a target value starts from the current opacity, so this
            // makes the fade in start from invisible.
            toast.setOpacity(0);
            root.getChildren().add(toast);

            FadeTransition fadeIn = new FadeTransition(FADE_DURATION, toast);
            fadeIn.setToValue(1);
            FadeTransition fadeOut = new FadeTransition(FADE_DURATION, toast);
            fadeOut.setToValue(0);
            // The label stays about seconds plus 0.6 s in all; for example 3 gives 3.6 s.
            SequentialTransition transition = new SequentialTransition(fadeIn, new PauseTransition(Duration.seconds(seconds)), fadeOut);
            // Removing the label at the end keeps finished toasts from piling up in the root.
            transition.setOnFinished(e -> root.getChildren().remove(toast));
            transition.play();
        });
    }

    /**
     * Root of the main window (see layout/main.fxml), null before the window exists.
     */
    private static StackPane getRoot() {
        try {
            Stage stage = MainApp.getStage();
            // A scene whose root is not a StackPane gives null, the same as no window.
            return stage.getScene() != null && stage.getScene().getRoot() instanceof StackPane root ? root : null;
        } catch (NoSuchElementException ex) {
            return null;
        }
    }

    private ToastHelper() {
    }
}
