/*
 * Starts a JavaFX full-screen slideshow. main takes a single-instance file lock, sends standard
 * output and error to log files under LOCALAPPDATA and names the preloader before launching. start
 * opens one undecorated full-screen stage per screen that matches a known display, or only the
 * primary stage, and loads the main layout into each. The stages sit in a static list shared by
 * closeStages, getStage and a watchdog timer task that raises them while that setting is on.
 */
package sk.dorvedor.slideshow;

import atlantafx.base.theme.PrimerDark;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.gui.GuiCreatorImpl;
import sk.dorvedor.slideshow.gui.pane.PercentagePane;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.userinput.KeyboardListener;
import sk.dorvedor.slideshow.userinput.KeyboardListenerImpl;
import sk.dorvedor.slideshow.userinput.MainController;
import sk.dorvedor.slideshow.utils.DisplayInfoDto;
import sk.dorvedor.slideshow.utils.DisplayUtils;

/**
 * The application entry point class.
 *
 * @see Application
 */
public class MainApp extends Application {
    private static final Logger LOG = LoggerFactory.getLogger(MainApp.class);
    /**
     * Stages in creation order; getStage returns the first, and List.getFirst throws
     * NoSuchElementException while the list is empty.
     */
    private static final List<Stage> stages = new ArrayList<>();

    private static Timer universalTimer;
    /**
     * Kept in a static field so the lock stays referenced while the process runs.
     */
    private static FileLock lock;
    private static MainController mainController;

    public static void main(final String[] args) {
        // The lock check comes first, so a second instance exits before it redirects output into
        // the shared log files.
        checkIfAnotherInstanceIsRunning();
        redirectOutputs();
        // JavaFX reads this property during launch, so it must be set before launch is called.
        System.setProperty("javafx.preloader", StartupPreloader.class.getName());

        launch(args);
    }

    @Override
    public void init() {
        new InitializerImpl().run();
    }

    @Override
    public void start(final Stage primaryStage) {
        Application.setUserAgentStylesheet(new PrimerDark().getUserAgentStylesheet());

        // In this branch the primaryStage from JavaFX gets no scene; each stage comes from
        // createStageFromScreen instead.
        if (UserSettings.MULTI_DISPLAY_ALLOW.getBoolean()) {
            final var displays = DisplayUtils.getAllDisplays();
            final var screens = Screen.getScreens();
            for (final var screen : screens) {
                // A screen whose top-left corner matches no display gets no stage at all.
                final var display = displays.stream().filter(d -> equalsBounds(d, screen)).findAny();
                display.ifPresent(displayInfoDto -> startStage(createStageFromScreen(screen), displayInfoDto.getId(), displayInfoDto.isMain()));
            }

            // Restart the app on the display configuration change
            screens.addListener((ListChangeListener<Object>) change -> {
                // Only the first change in the batch is examined, and any added or removed screen
                // triggers a reload.
                if (change.next() && (change.wasAdded() || change.wasRemoved())) {
                    LOG.debug("Display configuration changed, restarting app (details: {})", change);
                    PlatformDependentFactory.reloadApp();
                }
            });
        } else {
            startStage(primaryStage, "0", true);
        }

        // A daemon timer, so it does not keep the JVM alive once the FX thread ends.
        universalTimer = new Timer("UniversalTimer", true);
        PlatformDependentFactory.getInitializer().setTimers(universalTimer);

        // Runs first after 400 ms, then every 120000 ms (two minutes). The setting is read on each
        // run, so switching it takes effect without a restart. Stage calls go through runLater
        // because the timer thread is not the FX thread.
        universalTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (UserSettings.WATCHDOG_SERVICE_ENABLED.getBoolean()) {
                    Platform.runLater(() -> {
                        for (final Stage stage : stages) {
                            stage.toFront();
                            stage.setAlwaysOnTop(true);
                        }
                    });
                }
            }
        }, 400, 120_000);

        // Remember the last user activity
        UserActivityHolder.markLastActivity();
    }

    private static Stage createStageFromScreen(final Screen screen) {
        final var stage = new Stage();
        stage.setX(screen.getBounds().getMinX());
        stage.setY(screen.getBounds().getMinY());
        stage.setWidth(screen.getBounds().getWidth());
        stage.setHeight(screen.getBounds().getHeight());
        return stage;
    }

    private void startStage(final Stage stage, final String displayId, final boolean mainDisplay) {
        stage.initStyle(StageStyle.UNDECORATED);
        stages.add(stage);

        // Set before the FXML loader runs, so XML input factory lookups resolve to the JDK's
        // built-in StAX implementation.
        System.setProperty("javax.xml.stream.XMLInputFactory", "com.sun.xml.internal.stream.XMLInputFactoryImpl");
        final var loader = new FXMLLoader(MainApp.class.getClassLoader().getResource("layout/main.fxml"));
        final StackPane root;

        try {
            root = loader.load();
        } catch (IOException exp) {
            throw new RuntimeException(exp);
        }
        if (mainDisplay) {
            // Only the main display's controller is kept. If no matched display is main,
            // getMainController returns null.
            mainController = loader.getController();
        }

        // The cast requires the layout's first root child to be a PercentagePane; anything else
        // throws ClassCastException.
        final var pane = (PercentagePane) root.getChildren().getFirst();

        final var scene = new Scene(root, stage.getWidth(), stage.getHeight());
        stage.setTitle("SlideShow");
        stage.setScene(scene);
        stage.setMaximized(true);
        stage.setFullScreen(true);
        stage.setFullScreenExitHint("");
        // With an empty hint and NO_MATCH, no message appears and no key leaves full screen.
        stage.setFullScreenExitKeyCombination(KeyCombination.NO_MATCH);
        stage.getIcons().add(new Image(MainApp.class.getClassLoader().getResourceAsStream("brand/logo.png")));
        pane.setDisplayId(displayId);
        pane.setMainDisplay(mainDisplay);

        final var guiCreator = GuiCreatorImpl.getInstance();
        guiCreator.createGui(pane);

        // Hide cursor
        scene.setCursor(Cursor.NONE);

        // The filter sees keys before any node in the scene does. The listener runs the action at
        // once and returns true, and the event is consumed only when onKeyDown reports it handled.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            UserActivityHolder.markLastActivity();
            if (KeyboardListenerImpl.getInstance().onKeyDown(action -> {
                action.run();
                return true;
            }, event.getCode().getCode())) {
                event.consume();
            }
        });

        scene.addEventFilter(KeyEvent.KEY_RELEASED, event -> {
            UserActivityHolder.markLastActivity();
            // Key release passes no action callback, only the key code.
            if (KeyboardListener.getInstance().onKeyUp(null, event.getCode().getCode())) {
                event.consume();
            }
        });

        stage.show();
        // Sent once for every stage started, so with several screens the preloader receives
        // several notifications.
        notifyPreloader(new HidePreloaderNotification());

        // Closing any one stage stops every service and the timer, then exits the whole process.
        stage.setOnCloseRequest(windowEvent -> {
            LOG.info("Exiting the app");
            guiCreator.stop();
            MainService.getInstance().stop();
            universalTimer.cancel();
            System.exit(0);
        });
    }

    public static void closeStages() {
        stages.forEach(Stage::close);
    }

    public static Stage getStage() {
        return stages.getFirst();
    }

    public static MainController getMainController() {
        return mainController;
    }

    private static void checkIfAnotherInstanceIsRunning() {
        final var file = new File(System.getenv("LOCALAPPDATA").replace('\\', '/') + "/slideshow/", "app.lock");
        try {
            final var fc = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock returns null when another process already holds the lock, and this instance
            // then exits with status 1.
            lock = fc.tryLock();
            if (lock == null) {
                LOG.error("Another instance is running (current PID is {})", ProcessHandle.current().pid());
                System.exit(1);
            }
            LOG.debug("Received app lock");
        } catch (final IOException ex) {
            LOG.error("Can't get app lock", ex);
            throw new RuntimeException(ex);
        }
    }

    private static boolean equalsBounds(final DisplayInfoDto display, final Screen screen) {
        // Exact comparison of the top-left corner: a display with left 1920 and top 0 matches a
        // screen whose bounds start at minX 1920, minY 0.
        return display.getLeft() == screen.getBounds().getMinX() && display.getTop() == screen.getBounds().getMinY();
    }

    private static void redirectOutputs() {
        try {
            final var logFolder = System.getenv("LOCALAPPDATA").replace('\\', '/') + "/slideshow/logs/";
            // Opened in append mode so logs build up across runs. A missing folder throws
            // FileNotFoundException, which is caught below, and output then stays on the console.
            System.setOut(new PrintStream(new FileOutputStream(new File(logFolder, "stdout.txt"), true)));
            System.setErr(new PrintStream(new FileOutputStream(new File(logFolder, "stderr.txt"), true)));
        } catch (final IOException ex) {
            LOG.error("Can't redirect outputs");
        }
    }
}
