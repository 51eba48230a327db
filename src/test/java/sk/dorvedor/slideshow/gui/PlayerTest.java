/*
 * Drives the whole player inside one JavaFX window. startFx starts the toolkit once and swaps the
 * music player for a proxy that logs its calls in MUSIC. openWindow loads main.fxml and hands its
 * PercentagePane to GuiCreatorImpl. Each test gets a fresh data folder and database, builds
 * content files and playlists through the DAOs, and calls play() to reload the scheduled layout.
 * It then waits on the main item thread and its visible nodes with awaitItem, shown and waitFor.
 * All scene access goes through fx(), which runs on the FX thread and waits up to 15 s.
 */
package sk.dorvedor.slideshow.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.Initializer;
import sk.dorvedor.slideshow.MainApp;
import sk.dorvedor.slideshow.MainService;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.PlatformDependentFactoryImpl;
import sk.dorvedor.slideshow.ReloadLayoutPlaylistTimerTask;
import sk.dorvedor.slideshow.TestPlatform;
import sk.dorvedor.slideshow.UserActivityHolder;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.*;
import sk.dorvedor.slideshow.database.entity.*;
import sk.dorvedor.slideshow.enums.*;
import sk.dorvedor.slideshow.gui.pane.PercentagePane;
import sk.dorvedor.slideshow.gui.play.*;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.music.MusicPlayer;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.userinput.KeyboardListenerImpl;
import sk.dorvedor.slideshow.utils.Couple;
import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery;

/**
 * The player as MainApp builds it: main.fxml in a window, GuiCreatorImpl showing the scheduled screen
 * layout and the item threads playing into its panels, on a fresh data folder for each test. The window
 * and the pane stay for the class, since GuiCreatorImpl keeps every pane it was given.
 */
class PlayerTest {

    /**
     * What the music player was told to do instead of making sound: "playFile path", "stop"...
     */
    private static final List<String> MUSIC = new CopyOnWriteArrayList<>();
    /**
     * Created by the first freshDataFolder, reused by later tests and closed in closeWindow.
     */
    private static Stage stage;
    /**
     * The PercentagePane from main.fxml, registered as display "0" and as the main display.
     */
    private static PercentagePane screen;

    /**
     * An instance field, so each test gets a new folder while the window stays.
     */
    @TempDir
    Path folder;

    @BeforeAll
    static void startFx() {
        try {
            // startup() throws IllegalStateException when the toolkit already runs; that is caught
            // and ignored.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // Another test class started it
        }
        // Closing this window must not end the FX thread, which later test classes may still use.
        Platform.setImplicitExit(false);
        TestPlatform.setFactory(new PlatformDependentFactoryImpl() {
            @Override
            protected MusicPlayer getMusicPlayerInternal(ItemThread itemThread) {
                // The proxy implements every MusicPlayer method: void calls are logged, and the
                // others return a default value.
                return (MusicPlayer) Proxy.newProxyInstance(MusicPlayer.class.getClassLoader(), new Class<?>[] {MusicPlayer.class}, (proxy, method, args) -> {
                    if (method.getReturnType() == void.class) {
                        // Logs the method name plus its first argument if there is one, for
                        // example "playFile <path>" or "stop".
                        MUSIC.add(method.getName() + (args != null ? " " + args[0] : ""));
                    }
                    // Returns false for boolean and 0 for int, because a proxy that returns null
                    // for a primitive return type throws NullPointerException.
                    return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
                });
            }
        });
    }

    @BeforeEach
    void freshDataFolder() throws Exception {
        FileConstants.MAIN_PATH = folder + "/";
        FileConstants.INTERNAL_PATH = folder.resolve("internal") + "/";
        FileConstants.CONTENT_PATH = folder.resolve("content") + "/";
        FileConstants.setFileConstants();
        Files.createDirectories(folder.resolve("content"));
        // The content and temp folders are created before the database loads.
        Files.createDirectories(folder.resolve("temp"));
        DatabaseManager.loadDatabase();
        Initializer.setLocalization();
        UserSettings.WEB_SERVICES_ENABLED.setValue(false);
        MUSIC.clear();
        // Only the first test opens the window; later tests reuse it.
        if (stage == null) {
            fx(PlayerTest::openWindow);
        }
    }

    @AfterEach
    void stopPanels() throws Exception {
        // Stopping the panels on the FX thread ends the item threads before the database closes.
        fx(() -> GuiCreatorImpl.getInstance().stop());
        DatabaseManager.closeDatabase();
    }

    @AfterAll
    static void closeWindow() throws Exception {
        fx(() -> stage.close());
        // GuiCreatorImpl keeps its displays and main panel for the process: later tests must find no player
        Field layouts = GuiCreatorImpl.class.getDeclaredField("layouts");
        layouts.setAccessible(true);
        ((Set<?>) layouts.get(GuiCreatorImpl.getInstance())).clear();
        GuiCreatorImpl.getInstance().mainPlaylistPanel = null;
        // Puts back the default platform factory for later test classes.
        TestPlatform.setFactory(null);
    }

    @Test
    void defaultLayoutOpensWithTheInstructionScreen() throws Exception {
        // With an empty content folder, the default layout shows the instruction screen.
        DisplayItemThread thread = play();

        assertEquals(List.of("Whole screen"), panelNames());
        assertInstanceOf(InstructionScreenToPlay.class, thread.getCurrent());
        WebView web = shown(WebView.class, w -> true);
        // The instruction page must mention the content folder path.
        waitFor("instruction page", () -> pageText(web).contains(FileConstants.CONTENT_PATH));
    }

    @Test
    void playlistPlaysEachItemTypeInTurn() throws Exception {
        // A local server on a free port serves the page that page.url points to.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", exchange -> {
            byte[] body = "<html><body>Served page</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            png("a.png");
            // The internet shortcut format has a URL= line under [InternetShortcut].
            Files.writeString(content("page.url"), "[InternetShortcut]\nURL=http://127.0.0.1:" + server.getAddress().getPort() + "/page\n");
            Files.writeString(content("page.html"), "<html><body>Local page</body></html>");
            try (PDDocument pdf = new PDDocument()) {
                // The page is 72 by 36 points, one inch by half an inch, so at 300 dpi it renders
                // 300 pixels wide.
                pdf.addPage(new PDPage(new PDRectangle(72, 36)));
                pdf.save(content("doc.pdf").toFile());
            }
            // Each item is followed by its seconds. The 60 s items are skipped with interrupt(),
            // while the clock's 1 s ends on its own and loops back to a.png.
            scheduleOnMain(file("a.png"), 60, file("page.url"), 60, file("page.html"), 60, file("doc.pdf"), 60,
                    text("Hello text"), 60, clock(), 1);
            DisplayItemThread thread = play();

            awaitItem(thread, ImageToPlay.class, "a.png");
            // 8 is the width of the picture png() writes.
            shown(ImageView.class, v -> v.getImage() != null && v.getImage().getWidth() == 8);
            thread.interrupt();
            awaitItem(thread, UrlToPlay.class, "page.url");
            WebView web = shown(WebView.class, w -> true);
            waitFor("served page", () -> pageText(web).contains("Served page"));
            thread.interrupt();
            awaitItem(thread, UrlToPlay.class, "page.html");
            waitFor("local page", () -> pageText(web).contains("Local page"));
            thread.interrupt();
            awaitItem(thread, PdfToPlay.class, "doc.pdf");
            // One inch of page at 300 dpi
            shown(ImageView.class, v -> v.getImage() != null && v.getImage().getWidth() == 300);
            // The web view is hidden while the PDF is shown.
            assertFalse(fx(web::isVisible));
            thread.interrupt();
            awaitItem(thread, TextToPlay.class, "Hello text");
            assertEquals("Hello text", shown(ScrollTextView.class, t -> true).getText());
            thread.interrupt();
            awaitItem(thread, CustomPanelToPlay.class, "Clock");
            // The clock is drawn as an image as wide as the main panel.
            int width = fx(() -> GuiCreatorImpl.getInstance().getMainPlaylistPanel().getWidth());
            shown(ImageView.class, v -> v.getImage() != null && v.getImage().getWidth() == width);
            // The clock's second ends by itself and the playlist starts again
            awaitItem(thread, ImageToPlay.class, "a.png");
        } finally {
            server.stop(0);
        }
    }

    @Test
    void videoPlaysThroughVlcjToItsEnd() throws Exception {
        // Skips the test when the native libvlc cannot be found.
        assumeTrue(new NativeDiscovery().discover(), "libvlc is missing (Debian: libvlc5 vlc-plugin-base vlc-plugin-video-output)");
        // Two seconds of 16x16 raw frames (YUV4MPEG2), which VLC recognizes whatever the extension
        ByteArrayOutputStream video = new ByteArrayOutputStream();
        // The header declares 16x16 frames at 10 fps, progressive, square pixels and 4:2:0 chroma.
        // Each frame is 16*16*3/2 = 384 bytes (256 for Y, 64 each for U and V), and 20 frames make
        // 2 s.
        video.write("YUV4MPEG2 W16 H16 F10:1 Ip A1:1 C420jpeg\n".getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < 20; i++) {
            video.write("FRAME\n".getBytes(StandardCharsets.US_ASCII));
            video.write(new byte[16 * 16 * 3 / 2]);
        }
        Files.write(content("clip.avi"), video.toByteArray());
        png("a.png");
        // Reaching the image within waitFor's 10 s shows the clip ended its item well before the
        // 60 s.
        scheduleOnMain(file("clip.avi"), 60, file("a.png"), 60);
        DisplayItemThread thread = play();

        awaitItem(thread, VideoToPlay.class, "clip.avi");
        shown(ImageView.class, v -> v.getImage() != null && v.getImage().getWidth() == 16);
        // The end of the video ends its 60 s
        awaitItem(thread, ImageToPlay.class, "a.png");
    }

    @Test
    void playlistScheduleSwitchesAtItsTime() throws Exception {
        png("a.png");
        scheduleOnMain(file("a.png"), 1);
        // The schedule starts tomorrow, so it is not yet in force when play() runs.
        PlaylistSchedule later = new PlaylistSchedule(playlist("Later", text("Scheduled text"), 1), (long) mainPanelId(), 5);
        later.setDateFrom(LocalDate.now().plusDays(1));
        later.setId(PlaylistScheduleDao.getInstance().insert(later));
        DisplayItemThread thread = play();

        ToPlay first = awaitItem(thread, ImageToPlay.class, "a.png");
        // a.png lasts 1 s. A new ToPlay object shows the playlist went round once before the
        // schedule changed.
        waitFor("next item", () -> thread.getCurrent() != first);
        assertInstanceOf(ImageToPlay.class, thread.getCurrent());
        // Moving the start to today puts the later playlist in force, and the thread picks it up
        // on a following item.
        later.setDateFrom(LocalDate.now());
        PlaylistScheduleDao.getInstance().update(later);
        awaitItem(thread, TextToPlay.class, "Scheduled text");
    }

    @Test
    void layoutScheduleSwitchesAtItsTime() throws Exception {
        int top = ScreenLayoutDao.getInstance().create(new ScreenLayout("Top half", Map.of(), 0, false, false));
        // A single panel over the top half: x 0, y 0, width 100 and height 50, in percent.
        PanelItemDao.getInstance().create(new PanelItem(top, "Top", "#000000", 0, 0, 100, 50, true, TransitionType.NONE, 0, null));
        ScreenLayoutSchedule later = new ScreenLayoutSchedule(top, 5);
        later.setDateFrom(LocalDate.now().plusDays(1));
        ScreenLayoutScheduleDao.getInstance().insert(later);
        play();
        // The reload task is run directly instead of through a timer.
        ReloadLayoutPlaylistTimerTask timerTask = new ReloadLayoutPlaylistTimerTask();

        timerTask.run();
        // An empty fx() call returns only after the FX thread has handled what run() queued before
        // it.
        fx(() -> { });
        assertEquals(List.of("Whole screen"), panelNames());
        List<ScreenLayoutSchedule> schedules = ScreenLayoutScheduleDao.getInstance().getAll();
        // The schedule of the top layout is moved to today in the fetched list, which updateAll
        // then writes back.
        schedules.stream().filter(s -> s.getScreenLayoutId() == top).forEach(s -> s.setDateFrom(LocalDate.now()));
        ScreenLayoutScheduleDao.getInstance().updateAll(schedules);
        timerTask.run();
        fx(() -> { });
        assertEquals(List.of("Top"), panelNames());
        // The pane is resized later, so its height is polled until it is half the screen.
        waitFor("top half", () -> fx(() -> GuiCreatorImpl.getInstance().getMainPlaylistPanel().getPane().getHeight() == screen.getHeight() / 2));
    }

    @Test
    void audioPlaylistPlaysInTheMusicPlayer() throws Exception {
        // Single-byte files are enough, because the proxy never decodes them.
        Files.write(content("tone.mp3"), new byte[1]);
        Files.write(content("bell.mp3"), new byte[1]);
        // The audio schedule has no panel id.
        PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(playlist("Music", file("tone.mp3"), 0, file("bell.mp3"), 0), null, 1));
        // Sounds play for the video timeout
        UserSettings.VIDEO_TIMEOUT.setValue(1);
        AudioItemThread thread = new AudioItemThread();
        thread.start();
        try {
            waitFor("three sounds", () -> MUSIC.size() >= 3);
        } finally {
            thread.stop();
            thread.join();
        }
        // tone, bell and then tone again show the playlist loops.
        assertEquals(List.of("playFile " + content("tone.mp3"), "playFile " + content("bell.mp3"), "playFile " + content("tone.mp3")), MUSIC.subList(0, 3));
        // Stopping the thread ends with a stop call to the music player.
        assertEquals("stop", MUSIC.getLast());
    }

    @Test
    void mappedKeysGoToNextAndPreviousItemAndPause() throws Exception {
        png("a.png");
        png("b.png");
        scheduleOnMain(file("a.png"), 60, file("b.png"), 60);
        // F5, F6 and F7 are mapped while F8 is not, so pressing F8 returns false.
        KeyActionDao.getInstance().insertOrUpdate(List.of(key(KeyCode.F5, KeyAction.Action.NEXT_ITEM),
                key(KeyCode.F6, KeyAction.Action.PREVIOUS_ITEM), key(KeyCode.F7, KeyAction.Action.PAUSE)));
        // init() runs after the mapping is saved.
        KeyboardListenerImpl.init();
        DisplayItemThread thread = play();

        awaitItem(thread, ImageToPlay.class, "a.png");
        // press() returns true when a mapped action ran.
        assertTrue(press(KeyCode.F5));
        awaitItem(thread, ImageToPlay.class, "b.png");
        assertTrue(press(KeyCode.F6));
        awaitItem(thread, ImageToPlay.class, "a.png");
        assertTrue(press(KeyCode.F7));
        assertTrue(thread.isPaused());
        assertFalse(press(KeyCode.F8));
    }

    @Test
    void clickZoneOfTheShownFileActs() throws Exception {
        png("a.png");
        png("b.png");
        FileData data = new FileData("a.png");
        // Two zones with a wrong shape cover everything and must not act
        data.getAction().put("click", "X,0,0,100,100:next:Whole screen|R,0,0,100:next:Whole screen"
                + "|R,0,0,50,100:pause:Whole screen|E,75,50,10,10:next:Whole screen");
        FileDataDao.getInstance().create(data);
        scheduleOnMain(file("a.png"), 60, file("b.png"), 60);
        DisplayItemThread thread = play();
        ToPlay first = awaitItem(thread, ImageToPlay.class, "a.png");

        // The point (60, 10) lies in none of the well-formed zones, so this click must do nothing.
        click(60, 10);
        // The point (25, 50) is inside R,0,0,50,100, whose action is pause.
        click(25, 50);
        assertTrue(thread.isPaused());
        // The wait shows that a paused thread keeps the same item.
        Thread.sleep(300);
        assertEquals(first, thread.getCurrent());
        // The point (75, 50) hits the E zone, whose next action works even while paused.
        click(75, 50);
        awaitItem(thread, ImageToPlay.class, "b.png");
    }

    @Test
    void screensaverStartsAfterItsMinutesAndAClickEndsIt() throws Exception {
        int saver = ScreenLayoutDao.getInstance().create(new ScreenLayout("Saver", Map.of(), 0, false, false));
        PanelItemDao.getInstance().create(new PanelItem(saver, "Saver panel", "#000000", 0, 0, 100, 100, true, TransitionType.NONE, 0, null));
        // 0.03 minutes is 1.8 s.
        UserSettings.SCREENSAVER_AFTER_MINUTES.setValue(0.03f);
        play();
        Timer timer = new Timer(true);
        try {
            // Activity is marked now, so the idle time is counted from here.
            UserActivityHolder.markLastActivity();
            // MainApp hands its timer over
            PlatformDependentFactory.getInitializer().setTimers(timer);
            // After 1 s, which is under 1.8 s, the layout must be unchanged.
            Thread.sleep(1_000);
            assertEquals(List.of("Whole screen"), panelNames());
            // The layout is chosen after the minutes have passed, as when the page saves the minutes first
            Thread.sleep(1_500);
            // At 2.5 s, past the 1.8 s, the saver layout is chosen, and it must still start.
            ScreenLayoutDao.getInstance().setScreenSaver((long) saver);
            waitFor("screensaver", () -> panelNames().equals(List.of("Saver panel")));
            // A click counts as activity and restores the previous layout.
            click(50, 50);
            waitFor("layout before", () -> panelNames().equals(List.of("Whole screen")));
        } finally {
            // The timer runs as a daemon and is cancelled so it does not fire into later tests.
            timer.cancel();
        }
    }

    @Test
    void closingStopsEveryService() throws Exception {
        png("a.png");
        scheduleOnMain(file("a.png"), 60);
        try (ServerSocket socket = new ServerSocket(0)) {
            // The free port is taken for the web administration server, which MainService starts.
            UserSettings.HTTP_PORT.setValue(socket.getLocalPort());
        }
        Initializer.checkUpdate();
        BuildInfo.setupUserAgent();
        // The threads present before play() are recorded, so those started by the player and
        // services can be told apart.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        play();
        MainService.getInstance().run();
        int port = sk.dorvedor.slideshow.http.HttpServer.getInternalHttpPort();
        waitFor("web administration", () -> accepts(port));
        List<Thread> started = Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t)).toList();

        // MainApp's close request, up to System.exit
        fx(() -> GuiCreatorImpl.getInstance().stop());
        MainService.getInstance().stop();

        waitFor("web administration closed", () -> !accepts(port));
        // Threads that would keep the process alive, and the item threads
        waitFor("threads ended", () -> started.stream().filter(t -> !t.isDaemon() || t.getName().contains("ItemThread")).noneMatch(Thread::isAlive));
        assertTrue(fx(() -> screen.getChildren().isEmpty()));
        // Closing also stops the music player.
        assertEquals("stop", MUSIC.getLast());
    }

    private static void openWindow() throws Exception {
        // main.fxml is loaded from MainApp's class loader, as the application loads it.
        StackPane root = new FXMLLoader(MainApp.class.getClassLoader().getResource("layout/main.fxml")).load();
        screen = (PercentagePane) root.getChildren().getFirst();
        screen.setDisplayId("0");
        screen.setMainDisplay(true);
        stage = new Stage(StageStyle.UNDECORATED);
        stage.setScene(new Scene(root, 640, 360));
        stage.show();
        GuiCreatorImpl.getInstance().createGui(screen);
    }

    /**
     * Shows the scheduled layout again, as a layout change does, and returns the main panel's thread once it plays.
     */
    private static DisplayItemThread play() throws Exception {
        CurrentScreenLayoutResolver.forceReloadScheduledLayout();
        // Waits until the FX thread has handled the reload.
        fx(() -> { });
        DisplayItemThread thread = PlatformDependentFactory.getMainItemThread();
        waitFor("first item", () -> thread.getCurrent() != null);
        return thread;
    }

    private static ToPlay awaitItem(DisplayItemThread thread, Class<? extends ToPlay> type, String fileName) throws Exception {
        // Both the item class and its file name must match the current item.
        waitFor(type.getSimpleName() + " " + fileName, () -> type.isInstance(thread.getCurrent()) && fileName.equals(thread.getCurrent().getFileName()));
        return thread.getCurrent();
    }

    /**
     * Waits for a visible node of the type that passes the test among the main panel's views.
     */
    private static <T extends Node> T shown(Class<T> type, Predicate<T> test) throws Exception {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor("visible " + type.getSimpleName(), () -> fx(() -> {
            // Only direct children of the main panel's pane are searched, and only visible ones
            // that pass the test.
            GuiCreatorImpl.getInstance().getMainPlaylistPanel().getPane().getChildren().stream()
                    .filter(type::isInstance).map(type::cast).filter(Node::isVisible).filter(test).findFirst().ifPresent(found::set);
            return found.get() != null;
        }));
        return found.get();
    }

    private static String pageText(WebView web) throws Exception {
        // The document is null before the first page loads, and this case gives "".
        return fx(() -> web.getEngine().getDocument() != null ? web.getEngine().getDocument().getDocumentElement().getTextContent() : "");
    }

    private static List<String> panelNames() {
        // The values of getPanels() are the panel names.
        return List.copyOf(GuiCreatorImpl.getInstance().getPanels().values());
    }

    private static void click(double xPercent, double yPercent) throws Exception {
        fx(() -> {
            Node pane = GuiCreatorImpl.getInstance().getMainPlaylistPanel().getPane();
            // Percentages are turned into pane-local coordinates and then into scene coordinates.
            // The event is fired at the pane itself.
            Point2D at = pane.localToScene(pane.getLayoutBounds().getWidth() * xPercent / 100, pane.getLayoutBounds().getHeight() * yPercent / 100);
            // A single primary click with all modifiers and buttons up, not synthesized and not a
            // popup trigger, still since the press, and with no pick result.
            Event.fireEvent(pane, new MouseEvent(MouseEvent.MOUSE_CLICKED, at.getX(), at.getY(), at.getX(), at.getY(), MouseButton.PRIMARY, 1,
                    false, false, false, false, false, false, false, false, false, true, null));
        });
    }

    private static boolean press(KeyCode key) {
        // As MainApp's key filter calls it
        return KeyboardListenerImpl.getInstance().onKeyDown(action -> {
            action.run();
            return true;
        }, key.getCode());
    }

    private static KeyAction key(KeyCode code, KeyAction.Action action) {
        KeyAction keyAction = new KeyAction();
        keyAction.setKeyCode(code.getCode());
        // The action is tied to the key being pressed.
        keyAction.setActionDown(action);
        return keyAction;
    }

    private static int mainPanelId() throws Exception {
        // Gives the id of the main panel of the layout named "Default layout".
        return PanelItemDao.getInstance().getMainForLayout(ScreenLayoutDao.getInstance().getByName("Default layout").getId()).getId();
    }

    /**
     * Plays a playlist of the items, each followed by its length in seconds, on the main panel of the default layout.
     */
    private static void scheduleOnMain(Object... itemsAndLengths) throws Exception {
        long main = mainPanelId();
        // updateAll replaces the main panel's schedules with this single one.
        PlaylistScheduleDao.getInstance().updateAll(List.of(new PlaylistSchedule(playlist("Test", itemsAndLengths), main, 2)), main);
    }

    private static long playlist(String name, Object... itemsAndLengths) throws Exception {
        long id = PlaylistDao.getInstance().create(new Playlist(null, MusicType.VIDEO, name, PlaylistAction.LOOP_INDEFINITELY));
        List<Couple<Long, Integer>> items = new ArrayList<>();
        for (int i = 0; i < itemsAndLengths.length; i += 2) {
            // Items at even indexes and lengths at odd ones. A pair in the wrong order throws
            // ClassCastException, and an odd count runs past the end of the array.
            items.add(new Couple<>(ItemDao.getInstance().create((Item) itemsAndLengths[i]), (Integer) itemsAndLengths[i + 1]));
        }
        ContentDao.getInstance().updatePlaylist(id, items);
        return id;
    }

    private static Item file(String name) {
        // Every file item is typed IMAGE. The tests still expect url, html, pdf, video and mp3
        // files to play as their own kinds.
        return new Item(name, ItemType.IMAGE, name);
    }

    private static Item text(String text) {
        Item item = new Item("", ItemType.TEXT, text);
        item.setProperties(Map.of("text", text));
        return item;
    }

    private static Item clock() {
        Item item = new Item("", ItemType.DATE_TIME, "Clock");
        item.setProperties(Map.of("locale", "en", "textColor", "#ffffff", "timeFormat", "HH:mm"));
        return item;
    }

    private static Path content(String name) {
        return Path.of(FileConstants.CONTENT_PATH, name);
    }

    /**
     * An 8x4 picture.
     */
    private static void png(String name) throws Exception {
        // A black 8x4 RGB picture.
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", content(name).toFile());
    }

    private static boolean accepts(int port) {
        try (Socket socket = new Socket()) {
            // The 500 ms connect timeout keeps each check short.
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Like Runnable, but it may throw checked exceptions.
     */
    private interface FxAction {
        void run() throws Exception;
    }

    private static void fx(FxAction action) throws Exception {
        fx(() -> {
            action.run();
            return null;
        });
    }

    private static <T> T fx(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        // get() rethrows the FX-side failure wrapped in ExecutionException, or times out after 15
        // s.
        return task.get(15, TimeUnit.SECONDS);
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // A 10 s deadline polled every 50 ms. nanoTime is used because it does not jump with clock
        // changes.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.call()) {
            if (System.nanoTime() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
