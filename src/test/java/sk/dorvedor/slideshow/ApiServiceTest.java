/*
 * Drives the device API end to end against a real player. startPlayer points the file constants at
 * a temporary folder and seeds the database with an alphabetical slide item, a second playlist
 * numbered 7 and a two-zone layout that serves as screensaver. It then starts the HTTP server and
 * JavaFX, builds the window and waits for the first slide. Tests call the API through the
 * factory's ApiService and poll the main item thread with await until the player reaches the
 * expected state. Most tests end by waiting for the slides again, so the next test starts from the
 * schedule. Only the import test has an @Order, which puts it last, because it renumbers
 * everything. stopPlayer closes the window and clears the state GuiCreatorImpl keeps.
 */
package sk.dorvedor.slideshow;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.reflect.TypeToken;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import sk.dorvedor.slideshow.config.BackupService;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.ItemDao;
import sk.dorvedor.slideshow.database.dao.PanelItemDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.database.service.ItemService;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.TransitionType;
import sk.dorvedor.slideshow.downloader.FileGrabber;
import sk.dorvedor.slideshow.exception.ApiException;
import sk.dorvedor.slideshow.gui.AbstractGuiCreator;
import sk.dorvedor.slideshow.gui.AbstractWebView;
import sk.dorvedor.slideshow.gui.DisplayItemThread;
import sk.dorvedor.slideshow.gui.GuiCreatorImpl;
import sk.dorvedor.slideshow.gui.pane.PercentagePane;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.screensaver.ScreenSaverService;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.filter.AlphabeticalFilePicker;

/**
 * The device API on a running player: a JavaFX window whose PercentagePane GuiCreatorImpl fills as
 * MainApp does, so the item threads, ShowHelperImpl and web views are the program's own. The main
 * panel plays slides/1.png, 2.png, 3.png in turn.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ApiServiceTest {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /** Kept until the JVM ends, as FileGrabber keeps its temporary file in a static field. */
    private static Path folder;
    private static Stage stage;
    private static PercentagePane pane;

    @BeforeAll
    static void startPlayer() throws Exception {
        folder = Files.createTempDirectory("api-test");
        // Copied into a local, so the hook deletes this folder even if the static field is set
        // again later.
        Path created = folder;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(created.toFile())));
        FileConstants.MAIN_PATH = folder + "/";
        FileConstants.INTERNAL_PATH = folder.resolve("internal") + "/";
        // CONTENT_PATH must be the same folder the content helper resolves, since the items below
        // name files relative to it.
        FileConstants.CONTENT_PATH = folder.resolve("content") + "/";
        FileConstants.setFileConstants();
        Files.createDirectories(folder.resolve("temp"));
        // ImageIO.write does not create parent folders, so content/slides must exist before the
        // images are written; this call also creates content for other.png and page.html.
        Files.createDirectories(folder.resolve("content/slides"));
        image("slides/1.png", Color.RED);
        image("slides/2.png", Color.GREEN);
        image("slides/3.png", Color.BLUE);
        image("other.png", Color.WHITE);
        Files.writeString(content("page.html"), "<html><body>Page</body></html>");

        DatabaseManager.loadDatabase();
        Initializer.checkUpdate();
        Initializer.setLocalization();
        BuildInfo.setupUserAgent();
        // The scheduled playlist of the default layout shows the slides in turn, each for a minute
        Playlist scheduled = PlaylistDao.getInstance().getAll().get(0);
        Item slides = new Item(scheduled.getLinkedItemId(), "slides/*", ItemType.ALPHABETICALLY, scheduled.getName());
        ItemDao.getInstance().update(slides);
        // The playlist's content becomes this one item, so next and previous move between files of
        // the same item.
        ContentDao.getInstance().updatePlaylist(scheduled.getId(), List.of(new Couple<>(slides.getId(), 60)));
        // The second value of the returned pair is used as the id of the playlist created for the
        // new item.
        Couple<Long, Long> other = ItemService.getInstance().createItem(new Item("other.png", ItemType.IMAGE, "Other"));
        Playlist otherPlaylist = PlaylistDao.getInstance().get(other.getSecond());
        // Gives that playlist the number 7, which the script test selects with playlistNumber;
        // name, music and action are copied unchanged.
        PlaylistDao.getInstance().update(new Playlist(otherPlaylist.getId(), 7, otherPlaylist.getName(), otherPlaylist.getMusic(), otherPlaylist.getAction()));
        int twoZones = ScreenLayoutDao.getInstance().create(new ScreenLayout("Two zones", Map.of(), 0, false, false));
        // Main and Side are each 50 by 100, placed at 0 and 50, so they split the window into two
        // halves.
        PanelItemDao.getInstance().create(new PanelItem(twoZones, "Main", "#000000", 0, 0, 50, 100, true, TransitionType.NONE, 0, null));
        PanelItemDao.getInstance().create(new PanelItem(twoZones, "Side", "#000000", 50, 0, 50, 100, false, TransitionType.NONE, 0, null));
        // The screensaver test recognises this layout by its Side zone.
        ScreenLayoutDao.getInstance().setScreenSaver((long) twoZones);
        // The picker is a shared singleton that another test may have moved on, so it is reset to
        // start again at slides/1.png, which startPlayer awaits.
        AlphabeticalFilePicker.getInstance().reset();

        TestPlatform.setFactory(new PlatformDependentFactoryImpl());
        // Port 0 lets the system pick a free port; the socket is closed before the server starts,
        // so the server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            UserSettings.HTTP_PORT.setValue(socket.getLocalPort());
        }
        HttpServer.startServer(false);

        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // Another test started JavaFX
        }
        // Without this, closing the stage in stopPlayer would end the JavaFX runtime that other
        // test classes in the same JVM still need.
        Platform.setImplicitExit(false);
        // The layout of this database, not one a test before left; its reload runs before the window is built
        CurrentScreenLayoutResolver.forceReloadScheduledLayout();
        // Stage and scene are created on the JavaFX thread, and the pane is marked as display 0
        // and as the main display before createGui reads it.
        fx(() -> {
            pane = new PercentagePane();
            pane.setDisplayId("0");
            pane.setMainDisplay(true);
            stage = new Stage();
            stage.setScene(new Scene(new StackPane(pane), 320, 240));
            stage.show();
            GuiCreatorImpl.getInstance().createGui(pane);
            return null;
        });
        // Every test can then count on a slide already playing.
        await("the first slide", () -> "slides/1.png".equals(playing()));
    }

    @AfterAll
    static void stopPlayer() throws Exception {
        // Ends a screensaver that a test may have left on before the GUI is stopped.
        ScreenSaverService.onActivity();
        fx(() -> {
            GuiCreatorImpl.getInstance().stop();
            stage.close();
            return null;
        });
        // GuiCreatorImpl keeps the window's pane and main panel: later tests must find no player
        var layouts = GuiCreatorImpl.class.getDeclaredField("layouts");
        layouts.setAccessible(true);
        ((Set<?>) layouts.get(GuiCreatorImpl.getInstance())).clear();
        // The field is declared on the superclass, so it is looked up on AbstractGuiCreator and
        // not on GuiCreatorImpl.
        var mainPanel = AbstractGuiCreator.class.getDeclaredField("mainPlaylistPanel");
        mainPanel.setAccessible(true);
        mainPanel.set(GuiCreatorImpl.getInstance(), null);
        HttpServer.stopServer();
        // Later test classes must find no factory, as TestPlatform leaves it.
        TestPlatform.setFactory(null);
        DatabaseManager.closeDatabase();
    }

    @Test
    void nextAndPreviousMoveThroughThePlaylist() throws Exception {
        String shown = playing();
        // Index 7 is the digit after "slides/": for slides/2.png it is 2, and 2 % 3 + 1 gives
        // slides/3.png; for slides/3.png, 3 % 3 + 1 wraps round to slides/1.png.
        String following = "slides/" + ((shown.charAt(7) - '0') % 3 + 1) + ".png";
        api("next");
        await(following, () -> following.equals(playing()));
        api("previous");
        await(shown, () -> shown.equals(playing()));
    }

    @Test
    void pauseAndResumeTheZoneNamedOrTheMainOne() throws Exception {
        // Pauses by the default layout's zone name, then resumes with no zone name; both checks
        // read the main item thread, so the call without a name must act on the main zone.
        api("pause", "zoneName", "Whole screen");
        assertTrue(PlatformDependentFactory.getMainItemThread().isPaused());
        api("resume");
        assertFalse(PlatformDependentFactory.getMainItemThread().isPaused());
    }

    @Test
    void showFileShowsTheFileForItsLengthThenThePlaylistGoesOn() throws Exception {
        // A length of 1 lets the playlist take over again well within await's 15 second limit.
        api("showFile", "file", "other.png", "length", "1");
        await("other.png", () -> "other.png".equals(playing()));
        await("the slides again", () -> playing().startsWith("slides/"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"zoom/in", "zoom/out"})
    void zoomIsTakenWhileAPageIsShown(String operation) throws Exception {
        // It reaches the web view of the zone; the native one does not zoom (FxWebView), the Chromium one needs a JxBrowser licence
        api("showFile", "file", "page.html");
        // Waiting for the file name is not enough: the main panel's web view must also be visible
        // and its engine finished loading before the zoom call. That check runs on the JavaFX
        // thread through fx.
        await("the page", () -> "page.html".equals(playing()) && fx(() -> {
            AbstractWebView webView = GuiCreatorImpl.getInstance().getMainPlaylistPanel().getWebViewOrNull();
            return webView != null && webView.isVisible() && page(webView).getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED;
        }));
        api(operation);
        // Zooming must not change what plays.
        assertEquals("page.html", playing());
        // The test leaves the page by clearing the playlist back to the schedule.
        api("playlist/clear");
        await("the slides again", () -> playing().startsWith("slides/"));
    }

    @Test
    void setPlaylistByNumberFromAScriptThenClearItBackToTheSchedule() throws Exception {
        // Scripts and triggers pass numbers as doubles
        PlatformDependentFactory.getApiService().process("playlist/set", Map.of("playlistNumber", 7.0), true);
        await("other.png", () -> "other.png".equals(playing()));
        api("playlist/clear");
        await("the slides again", () -> playing().startsWith("slides/"));
    }

    @Test
    void setLayoutShowsItsZonesUntilCleared() throws Exception {
        api("layout/set", "layoutName", "Two zones");
        // Set.copyOf compares the zone names in any order, leaving out the panel ids that are the
        // map's keys.
        await("two zones", () -> Set.of("Main", "Side").equals(Set.copyOf(ApiService.getPanels().values())));
        // The zone names alone do not prove that the side zone's item thread has started, so it is
        // awaited separately.
        await("the side zone", () -> PlatformDependentFactory.getItemThread("Side") != null);
        api("layout/clear");
        await("the default layout", () -> ApiService.getPanels().containsValue("Whole screen"));
        // playing() is null while the layout is rebuilt and no main item thread exists, hence the
        // null check.
        await("the slides again", () -> playing() != null && playing().startsWith("slides/"));
    }

    @Test
    void screensaverShowsItsLayoutUntilActivity() throws Exception {
        api("screensaver/activate");
        await("the screensaver layout", () -> ApiService.getPanels().containsValue("Side"));
        ScreenSaverService.onActivity();
        await("the default layout", () -> ApiService.getPanels().containsValue("Whole screen"));
        await("the slides again", () -> playing() != null && playing().startsWith("slides/"));
    }

    @Test
    void screenCheckShowsTheTextOverTheDisplayUntilNext() throws Exception {
        api("screencheck", "text", "Check 42");
        // The screen check is a WebView added directly to the window's pane; its text is read by
        // script only once the engine has a document.
        await("the screen check", () -> fx(() -> pane.getChildren().stream().anyMatch(node -> node instanceof WebView webView
                && webView.getEngine().getDocument() != null
                && String.valueOf(webView.getEngine().executeScript("document.body.innerText")).contains("Check 42"))));
        api("next");
        // The check has ended once no WebView is left among the pane's children.
        await("the screen check to end", () -> fx(() -> pane.getChildren().stream().noneMatch(WebView.class::isInstance)));
        await("the slides again", () -> playing() != null && playing().startsWith("slides/"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void screenshotAnswersAJpegOfTheWindow() throws Exception {
        // The answer is a map whose data entry holds the Base64 image; its size must match the 320
        // by 240 scene.
        Map<String, String> result = (Map<String, String>) api("screenshot");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(result.get("data"))));
        assertEquals(320, image.getWidth());
        assertEquals(240, image.getHeight());
    }

    @Test
    void synchronizeDownloadsIntoTheContentFolder() throws Exception {
        // FileGrabber keeps its temporary file in the data folder of the first test that loaded it, which may be gone
        var tempFile = FileGrabber.class.getDeclaredField("tempFile");
        tempFile.setAccessible(true);
        ((File) tempFile.get(null)).getParentFile().mkdirs();
        // The file is served by the player's own internal HTTP server, so the download needs no
        // outside network; the target is relative to the content folder.
        api("synchronize", "url", "http://127.0.0.1:" + HttpServer.getInternalHttpPort() + "/web/logo.svg", "target", "synced/logo.svg");
        await("the download", () -> Files.exists(content("synced/logo.svg")));
        assertArrayEquals(ApiServiceTest.class.getClassLoader().getResourceAsStream("web/logo.svg").readAllBytes(),
                Files.readAllBytes(content("synced/logo.svg")));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "nothing/here |",
            "next |zoneName=Nowhere",
            "showFile |length=5",
            "showFile |file=../secret.png",
            "playlist/set |zoneName=Whole screen",
            "playlist/set |playlistName=Missing",
            "playlist/set |playlistNumber=seven",
            "layout/set |",
            "layout/set |layoutName=Missing",
            "synchronize |target=x",
            "synchronize |url=http://127.0.0.1/;target=../x",
            "configuration/import |",
            "configuration/import |data=not*base64",
    })
    void unknownOperationsAndMissingOrBadParametersAreBadRequests(String operation, String params) {
        String[] pairs = params == null ? new String[0] : params.replace('=', ';').split(";");
        ApiException ex = assertThrows(ApiException.class, () -> api(operation.trim(), pairs));
        // The message is passed along, so a failure shows what the player answered.
        assertEquals(ApiException.Type.BAD_REQUEST, ex.getType(), ex.getMessage());
    }

    @Test
    void pageScriptCallsReachTheApiAndGetItsResultAsJson() throws Exception {
        // This is the entry pages call: parameters go in as a JSON string and the answer comes
        // back as JSON text.
        JavaScriptApi script = new JavaScriptApi();
        // An empty parameter string is accepted for an operation that takes none.
        Map<String, String> screenshot = JsonUtils.INSTANCE.fromJson(script.process("screenshot", ""),
                new TypeToken<Map<String, String>>() { }.getType());
        assertTrue(Base64.getDecoder().decode(screenshot.get("data")).length > 0);
        // Failures are logged, the page gets nothing
        assertNull(script.process("nothing/here", "{}"));
        assertNull(script.process("next", "{not json"));
    }

    @Test
    void panelsRouteAnswersTheZonesOfTheLayoutShown() throws Exception {
        // After the earlier tests the default layout is shown again, and its single main panel is
        // the Whole screen zone.
        ScreenLayout layout = ScreenLayoutDao.getInstance().getByName("Default layout");
        PanelItem main = PanelItemDao.getInstance().getMainForLayout(layout.getId());
        // Goes through the server's HTTP route with basic authentication rather than through
        // ApiService, and expects a map from panel id to zone name.
        HttpResponse<String> response = CLIENT.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + HttpServer.getInternalHttpPort() + "/ajax/panels"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
                .build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        assertEquals(Map.of(main.getId().toString(), "Whole screen"),
                JsonUtils.INSTANCE.fromJson(response.body(), new TypeToken<Map<String, String>>() { }.getType()));
    }

    /** Last: the import gives every layout, panel and playlist new ids. */
    @Test
    @Order(Integer.MAX_VALUE)
    void configurationImportReplacesTheDataAndShowsTheImportedSchedule() throws Exception {
        // Starts from a layout other than the default, so the import can be seen to replace what
        // is shown.
        api("layout/set", "layoutName", "Two zones");
        await("two zones", () -> ApiService.getPanels().containsValue("Side"));
        // The exported data is edited so the import is recognisable; the assertion ensures the
        // renamed zone really occurred in the export.
        String xml = new String(BackupService.exportToXmlExceptName(), StandardCharsets.UTF_8).replace("Whole screen", "Imported screen");
        assertTrue(xml.contains("Imported screen"));
        api("configuration/import", "data", Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)));
        await("the imported layout", () -> Set.of("Imported screen").equals(Set.copyOf(ApiService.getPanels().values())));
        await("the slides again", () -> playing() != null && playing().startsWith("slides/"));
    }

    /** Runs the operation as other devices do, with name and value pairs as parameters. */
    private static Object api(String operation, String... pairs) throws ApiException {
        // Pairs must come in even numbers, as a name with no value would read past the end of the
        // array; values stay strings, unlike the doubles scripts pass.
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        // fromRemote is true, as for calls arriving from other devices.
        return PlatformDependentFactory.getApiService().process(operation, params, true);
    }

    private static String playing() {
        // Null while no main item thread exists, as during a layout change, so callers check
        // before using the name.
        DisplayItemThread itemThread = PlatformDependentFactory.getMainItemThread();
        return itemThread != null ? itemThread.getLastFileName() : null;
    }

    private static WebView page(AbstractWebView webView) {
        return (WebView) webView.getWebView();
    }

    private static Path content(String name) {
        return folder.resolve("content").resolve(name);
    }

    private static void image(String name, Color color) throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        // Only one pixel is coloured; the tests tell files apart by name, not by their pixels.
        image.setRGB(0, 0, color.getRGB());
        ImageIO.write(image, "png", content(name).toFile());
    }

    /**
     * Runs the task on the JavaFX thread and waits up to 10 s. A failure in the task comes back
     * wrapped in ExecutionException, and a hang comes back as TimeoutException.
     */
    private static <T> T fx(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        return future.get(10, TimeUnit.SECONDS);
    }

    /**
     * Like BooleanSupplier but allowed to throw, since checks call fx.
     */
    private interface Check {
        boolean test() throws Exception;
    }

    /**
     * Polls every 50 ms for up to 15 s; on timeout the failure names what was awaited and the file
     * then playing, and an exception from the check ends the wait at once.
     */
    private static void await(String what, Check check) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (!check.test()) {
            if (System.nanoTime() > end) {
                fail("Timed out waiting for " + what + ", playing " + playing());
            }
            Thread.sleep(50);
        }
    }
}
