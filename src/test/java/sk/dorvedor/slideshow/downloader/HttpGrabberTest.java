/*
 * Runs the grabber against a local JDK HTTP server that serves byte arrays from a map keyed by
 * request path, with 404 for any other path. One test saves two grabbers, a plain file and a zip
 * archive, runs the network timer's job directly, and checks the extracted files, the statistics
 * and the masked credentials on the grabber page. Another calls downloadFile with failing sources
 * and an escaping file name, and checks that the old file is kept. The third posts to the upload
 * page, waits for the Downloader queue to drain, and reads the log and the provisioning route.
 */
package sk.dorvedor.slideshow.downloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sk.dorvedor.slideshow.downloader.GrabberPlayer.content;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sk.dorvedor.slideshow.database.dao.GrabberDao;
import sk.dorvedor.slideshow.downloader.DownloadStatistics.StartMethod;

/**
 * Grabbing files at http URLs into the content folder: the grabber page, the network timer's run,
 * the upload page's download queue and its log, the provisioning route, and the failure rules.
 */
class HttpGrabberTest {

    /**
     * Maps request paths to bodies. It is a concurrent map because the server's handler thread
     * reads it.
     */
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static com.sun.net.httpserver.HttpServer source;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        GrabberPlayer.start();
        source = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        source.createContext("/", exchange -> {
            byte[] body = FILES.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body, which is how the 404 is made; a length of 0 would
            // start a chunked body instead.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        source.start();
        base = "http://127.0.0.1:" + source.getAddress().getPort();
        FILES.put("/a.jpg", "image-a".getBytes(StandardCharsets.UTF_8));
        // Each zip entry holds its own name as its content, so extracting x.jpg gives the text
        // x.jpg, as the first test checks.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String name : new String[] {"x.jpg", "y.png"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        FILES.put("/pack.zip", zip.toByteArray());
    }

    @AfterAll
    static void stop() {
        source.stop(0);
        GrabberPlayer.stop();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    @Test
    void networkTimerGrabsTheSavedUrlsAndTheGrabberPageShowsTheResult() throws Exception {
        // Clears the stored grabbers so the run below handles exactly the two saved here.
        GrabberDao.getInstance().deleteAll();
        GrabberPlayer.saveGrabber("url=" + encode("http://viewer:secret@" + base.substring(7) + "/a.jpg") + "&fileName=news/a.jpg");
        // With clearFolder, the zips folder is expected to hold only the archive's entries:
        // old.jpg is removed, and pack.zip itself is not kept.
        GrabberPlayer.saveGrabber("url=" + encode(base + "/pack.zip") + "&fileName=zips/pack.zip&clearFolder=true");
        Files.createDirectories(content("zips"));
        Files.writeString(content("zips/old.jpg"), "not in the archive");

        // Calls the timer's job synchronously, so the files and statistics are in place when run
        // returns. The statistics record SCHEDULER as the start method.
        new FileGrabber().run();

        assertEquals("image-a", Files.readString(content("news/a.jpg")));
        assertEquals("x.jpg", Files.readString(content("zips/x.jpg")));
        assertTrue(Files.exists(content("zips/y.png")) && !Files.exists(content("zips/old.jpg")) && !Files.exists(content("zips/pack.zip")));
        List<DownloadStatistics> last = FileGrabber.getLastStatistics().subList(0, 2);
        // The two newest statistics come from the two grabbers in no assumed order, so the zip
        // entry is found by its target.
        DownloadStatistics zip = last.get(0).getTarget().equals("zips/pack.zip") ? last.get(0) : last.get(1);
        DownloadStatistics image = last.get(0) == zip ? last.get(1) : last.get(0);
        // The image counts the 7 bytes of "image-a" as one file.
        assertEquals(List.of(1, 7L, StartMethod.SCHEDULER), List.of(image.getFilesDownloaded(), image.getBytesDownloaded(), image.getStartMethod()));
        // For the archive, the bytes counted are the size of the zip download, not the sizes of
        // the extracted entries, while the file count is the two entries.
        assertEquals(List.of(2, (long) FILES.get("/pack.zip").length, 0), List.of(zip.getFilesDownloaded(), zip.getBytesDownloaded(), zip.getFilesFailed()));

        String page = GrabberPlayer.send("/grabber", null);
        // The page shows the user with the password masked as *** and never shows the password
        // text.
        assertTrue(page.contains("viewer:***@") && !page.contains("secret"), page);
        assertTrue(page.contains("SCHEDULER") && page.contains("Downloaded: 2 (") && page.contains("Failed: 0"), page);
    }

    @Test
    void sourceDownMissingFileOrUnknownAddressFailsAndKeepsTheOldFile() throws Exception {
        Files.createDirectories(content("keep"));
        Files.writeString(content("keep/a.jpg"), "old");
        // The socket is closed again at once, so nothing listens on this port and connecting to it
        // is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Three failures: refused connection, a 404 from the source, and an unknown scheme. Each
        // must count one failed file and leave the old content in place.
        for (String url : new String[] {"http://127.0.0.1:" + closedPort + "/a.jpg", base + "/missing.jpg", "nothing://a.jpg"}) {
            DownloadStatistics statistics = FileGrabber.downloadFile(url, "keep/a.jpg", true, null, null, StartMethod.MANUAL);
            assertEquals(List.of(1, 0), List.of(statistics.getFilesFailed(), statistics.getFilesDownloaded()), url);
            assertEquals("old", Files.readString(content("keep/a.jpg")), url);
            // The newest statistics entry shows the URL exactly as given.
            assertEquals(url, FileGrabber.getLastStatistics().get(0).getFormattedSource());
        }
        // A file name leading out of the content folder is refused
        assertEquals(1, FileGrabber.downloadFile(base + "/a.jpg", "../escaped.jpg", false, null, null, StartMethod.MANUAL).getFilesFailed());
        // The resolved path is the content folder's parent, so this checks that nothing was
        // written outside the content folder.
        assertFalse(Files.exists(content("../escaped.jpg")));
    }

    @Test
    void uploadPageQueuesDownloadsAndTheDownloaderLogTellsTheResult() throws Exception {
        GrabberPlayer.send("/upload", "url=" + encode(base + "/a.jpg") + "&fileName=b.jpg&directory=dl");
        GrabberPlayer.send("/upload", "url=" + encode("http://viewer:secret@" + base.substring(7) + "/gone.jpg") + "&fileName=c.jpg&directory=dl");
        // Polls for up to 100 × 50 ms = 5 s until the queue is empty, then checks the files
        // regardless.
        for (int i = 0; i < 100 && Downloader.getQueueSize() > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals("image-a", Files.readString(content("dl/b.jpg")));
        assertFalse(Files.exists(content("dl/c.jpg")));

        String log = GrabberPlayer.send("/ajax/downloader", null);
        // The log is HTML, so the quotes around the target appear as &apos; entities. The 7 bytes
        // are the length of "image-a".
        assertTrue(log.contains("Downloaded &apos;dl/b.jpg&apos;: 1 file(s), 7 bytes"), log);
        assertTrue(log.contains("Download of &apos;dl/c.jpg&apos; failed") && log.contains("viewer:***@") && !log.contains("secret"), log);

        // This build has no provisioning server, so the route reports that it could not run
        assertTrue(GrabberPlayer.send("/ajax/provisioning", "").contains("Provisioning couldn't be repeated"));
    }
}
