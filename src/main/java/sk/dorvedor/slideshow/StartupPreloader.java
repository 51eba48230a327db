/*
 * Shows a full-screen, undecorated splash while the JavaFX app starts: a centred logo, LOADING
 * text with an animated icon, and the build version top-left on a dark background. start fills the
 * stage from prepareScene. The stage stays up until the application sends a
 * HidePreloaderNotification.
 */
package sk.dorvedor.slideshow;

import javafx.application.Preloader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Preloader used before main app is ready.
 */
public class StartupPreloader extends Preloader {

    /**
     * Kept so handleApplicationNotification can hide the same stage that start showed.
     */
    private Stage preloaderStage;

    @Override
    public void start(Stage primaryStage) {
        preloaderStage = primaryStage;
        preloaderStage.initStyle(StageStyle.UNDECORATED);
        preloaderStage.setTitle("SlideShow");
        preloaderStage.setMaximized(true);
        preloaderStage.setFullScreen(true);
        preloaderStage.setScene(prepareScene());
        // An empty hint suppresses the full-screen exit message over the splash.
        preloaderStage.setFullScreenExitHint("");
        preloaderStage.getIcons().add(
                new Image(StartupPreloader.class.getClassLoader().getResourceAsStream("brand/logo.png"))
        );
        preloaderStage.show();
    }

    private Scene prepareScene() {
        // Sizes scale with the primary screen: at 1080 px height the logo fits 120 px tall, the
        // LOADING font is 24 px and the version font is 14.4 px.
        Rectangle2D bounds = Screen.getPrimary().getBounds();

        VBox centerBox = new VBox();
        centerBox.setAlignment(Pos.CENTER);
        ImageView imageView = new ImageView();
        imageView.setImage(new Image(StartupPreloader.class.getClassLoader().getResourceAsStream("brand/logo_long.png")));
        imageView.setFitHeight(bounds.getHeight() / 9);
        imageView.setFitWidth(bounds.getWidth() / 2);
        // With preserveRatio the logo fits inside both limits, a ninth of the screen height and
        // half its width, whichever is tighter.
        imageView.setPreserveRatio(true);
        centerBox.getChildren().add(imageView);

        Label loadingText = new Label();
        loadingText.setText("LOADING...");
        loadingText.setFont(Font.loadFont(StartupPreloader.class.getClassLoader().getResourceAsStream("noto_sans.ttf"), bounds.getHeight() / 45));
        loadingText.setTextFill(Color.rgb(255, 254, 244));
        loadingText.setPadding(new Insets(bounds.getHeight() / 25, 0, bounds.getHeight() / 30, 0));
        centerBox.getChildren().add(loadingText);

        ImageView loadingIcon = new ImageView();
        loadingIcon.setImage(new Image(StartupPreloader.class.getClassLoader().getResourceAsStream("loading.gif")));
        loadingIcon.setFitHeight(bounds.getHeight() / 25);
        loadingIcon.setFitWidth(bounds.getWidth() / 30);
        loadingIcon.setPreserveRatio(true);
        centerBox.getChildren().add(loadingIcon);

        HBox topBox = new HBox();
        topBox.setPadding(new Insets(bounds.getHeight() / 80));
        topBox.setAlignment(Pos.TOP_LEFT);

        Label versionText = new Label();
        versionText.setText("Version: " + BuildInfo.VERSION);
        versionText.setFont(Font.loadFont(getClass().getClassLoader().getResourceAsStream("noto_sans.ttf"), bounds.getHeight() / 75));
        versionText.setTextFill(Color.rgb(255, 254, 244));
        versionText.setAlignment(Pos.TOP_LEFT);
        topBox.getChildren().add(versionText);

        BorderPane root = new BorderPane();
        root.setCenter(centerBox);
        root.setTop(topBox);
        root.setStyle("-fx-background-color: #1E2129;");

        // 720 x 720 is only the initial scene size; the stage is maximized and full screen, so the
        // root fills the screen.
        Scene scene = new Scene(root, 720, 720);
        scene.setFill(Color.BLACK);
        return scene;
    }

    /**
     * Lifecycle state changes are ignored, so they never hide the splash; only the notification
     * below does.
     */
    @Override
    public void handleStateChangeNotification(StateChangeNotification info) {
    }

    @Override
    public void handleApplicationNotification(PreloaderNotification info) {
        if (info instanceof HidePreloaderNotification) {
            preloaderStage.hide();
        }
    }
}
