/*
 * Gives the grabber tests one shared environment: a temporary data folder, the database,
 * localization, the platform factory and the web administration on a free port. start points the
 * FileConstants paths at the folder and then brings the services up, and stop takes them down in
 * reverse order. Between the two calls, send drives the administration as the admin user,
 * saveGrabber stores a grabber through its page and returns the new row, and content resolves
 * names against the content folder. The folder is created once per JVM, so test classes that call
 * start one after another share the same content tree.
 */
package sk.dorvedor.slideshow.downloader;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Comparator;

import org.apache.commons.io.FileUtils;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.Initializer;
import sk.dorvedor.slideshow.PlatformDependentFactoryImpl;
import sk.dorvedor.slideshow.TestPlatform;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.GrabberDao;
import sk.dorvedor.slideshow.database.entity.GrabberData;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * The player for the grabber tests: its data folder, database and web administration. The folder
 * is one per JVM because the grabbers keep their temporary files in static fields.
 */
final class GrabberPlayer {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Precomputed Basic credentials that every request from send carries; the header value is the
     * Base64 of the literal user:password pair.
     */
    private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
    private static Path folder;

    private GrabberPlayer() {
    }

    static void start() throws Exception {
        // Only the first start in a JVM creates the folder. Later calls reuse it and only point
        // the constants at it again.
        if (folder == null) {
            folder = Files.createTempDirectory("grabber-test");
            // The lambda reads this local rather than the static field, so the hook deletes the
            // folder that was created here even if the field is reassigned later.
            Path created = folder;
            Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(created.toFile())));
        }
        // Each path ends with a slash, and all three lie inside the one test folder.
        FileConstants.MAIN_PATH = folder + "/";
        FileConstants.INTERNAL_PATH = folder.resolve("internal") + "/";
        FileConstants.CONTENT_PATH = folder.resolve("content") + "/";
        FileConstants.setFileConstants();
        Files.createDirectories(folder.resolve("temp"));
        Files.createDirectories(folder.resolve("content"));
        // A test class that ran before may have fixed FileGrabber's temporary file in its own folder
        var tempFile = FileGrabber.class.getDeclaredField("tempFile");
        tempFile.setAccessible(true);
        // The field is read by reflection with setAccessible. Its parent is created so that a path
        // fixed by an earlier class still has a folder to write into.
        Files.createDirectories(((java.io.File) tempFile.get(null)).toPath().getParent());
        DatabaseManager.loadDatabase();
        Initializer.checkUpdate();
        Initializer.setLocalization();
        BuildInfo.setupUserAgent();
        TestPlatform.setFactory(new PlatformDependentFactoryImpl());
        // Binding port 0 makes the system choose a free port. The socket is closed before the
        // server binds that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            UserSettings.HTTP_PORT.setValue(socket.getLocalPort());
        }
        HttpServer.startServer(false);
    }

    /**
     * Stops the services in the reverse of the order start used. It leaves the folder for the
     * shutdown hook.
     */
    static void stop() {
        HttpServer.stopServer();
        TestPlatform.setFactory(null);
        DatabaseManager.closeDatabase();
    }

    /**
     * Sends a request to the web administration as the admin: a GET, or a form POST when form is
     * not null.
     */
    static String send(String path, String form) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + HttpServer.getInternalHttpPort() + path))
                .header("Authorization", ADMIN);
        if (form != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        // The body is returned whatever the status code, so callers check the page text rather
        // than the status.
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Saves a grabber through the grabber page and returns the stored entry.
     */
    static GrabberData saveGrabber(String form) throws Exception {
        send("/grabber", form);
        // Assumes the entry just saved has the largest id. If nothing is stored, for example
        // because the save was refused, orElseThrow throws NoSuchElementException.
        return GrabberDao.getInstance().getAll().stream().max(Comparator.comparing(GrabberData::getId)).orElseThrow();
    }

    static Path content(String name) {
        return Path.of(FileConstants.CONTENT_PATH, name);
    }
}
