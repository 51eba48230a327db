/*
 * Starts the player's HTTP server once over a temporary data folder and database, then checks the
 * backup download the way an authenticated client uses it. The setup points FileConstants at the
 * temporary folder before anything reads a path. It then loads the database, picks a free port and
 * starts the plain HTTP server. Teardown stops the server, clears the test platform factory and
 * closes the database. The single test fetches the XML schema, downloads an XML backup and
 * validates it against that schema, then downloads a ZIP with media files, and finally checks that
 * a request without credentials is redirected instead of served.
 */
package sk.dorvedor.slideshow.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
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
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.Initializer;
import sk.dorvedor.slideshow.PlatformDependentFactoryImpl;
import sk.dorvedor.slideshow.TestPlatform;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.RssServerMessageDao;
import sk.dorvedor.slideshow.database.entity.RssServerMessage;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * The backup download and the schema of the web administration, through the HTTP server.
 */
class BackupHttpTest {

    @TempDir
    static Path dataFolder;

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * send adds this Basic Authorization header, for user admin with password admin, to every
     * request, so the routes see a signed-in administrator.
     */
    private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));

    @BeforeAll
    static void startPlayer() throws Exception {
        // The three base paths are set, each ending in a slash, before setFileConstants derives
        // the other file paths from them and before the database is loaded.
        FileConstants.MAIN_PATH = dataFolder + "/";
        FileConstants.INTERNAL_PATH = dataFolder.resolve("internal") + "/";
        FileConstants.CONTENT_PATH = dataFolder.resolve("content") + "/";
        FileConstants.setFileConstants();
        // content/news must exist before the test writes a.txt into it for the ZIP download.
        Files.createDirectories(dataFolder.resolve("content/news"));
        DatabaseManager.loadDatabase();
        Initializer.checkUpdate();
        TestPlatform.setFactory(new PlatformDependentFactoryImpl());
        // Binding port 0 lets the OS pick a free port. The socket is closed at the end of the try
        // block, which frees that port for the HTTP server to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            UserSettings.HTTP_PORT.setValue(socket.getLocalPort());
        }
        HttpServer.startServer(false);
    }

    @AfterAll
    static void stopPlayer() {
        // The server is stopped before the database is closed, and the factory is reset to null so
        // it does not carry over past this class.
        HttpServer.stopServer();
        TestPlatform.setFactory(null);
        DatabaseManager.closeDatabase();
    }

    private static HttpResponse<byte[]> send(HttpRequest.Builder request) throws Exception {
        return CLIENT.send(request.header("Authorization", ADMIN).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static URI uri(String path) {
        // The URL uses the port the running server reports on the loopback address, so it matches
        // the port chosen in setup.
        return URI.create("http://127.0.0.1:" + HttpServer.getInternalHttpPort() + path);
    }

    private static HttpResponse<byte[]> download(String form) throws Exception {
        return send(HttpRequest.newBuilder(uri("/backup/download"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    @Test
    void downloadedBackupValidatesAgainstTheDownloadedSchemaAndPacksMediaFiles() throws Exception {
        // One RSS message and one news file give the backup recognizable content: the title must
        // appear in the XML, and the file in the ZIP.
        RssServerMessageDao.getInstance().create(new RssServerMessage("Title", "Body", null, null));
        Files.writeString(dataFolder.resolve("content/news/a.txt"), "news");

        HttpResponse<byte[]> xsd = send(HttpRequest.newBuilder(uri("/backup/configuration.xsd")));
        assertEquals(200, xsd.statusCode());
        // Every section flag is true and a description is added. The answer must be the XML
        // attachment slideshow-config-backup.xml, containing the description, the message title
        // and the default layout's name.
        HttpResponse<byte[]> xml = download("settings=true&users=true&screenLayouts=true&downloads=true&rssMessages=true"
                + "&fileDatas=true&triggers=true&keyMapping=true&description=Lobby+backup");
        assertEquals(200, xml.statusCode());
        assertTrue(xml.headers().firstValue("Content-Disposition").orElse("").contains("slideshow-config-backup.xml"));
        String text = new String(xml.body(), StandardCharsets.UTF_8);
        assertTrue(text.contains("Lobby backup") && text.contains("Title") && text.contains("Default layout"), text);
        // The schema comes from the server itself, and validate throws on the first mismatch, so
        // the test fails whenever the served XML and the served XSD disagree.
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(new StreamSource(new ByteArrayInputStream(xsd.body())))
                .newValidator().validate(new StreamSource(new ByteArrayInputStream(xml.body())));

        // Adding media_files turns the answer into a ZIP. Each entry is read fully, by name, into
        // the map.
        HttpResponse<byte[]> zip = download("rssMessages=true&media_files=true");
        assertEquals("application/zip", zip.headers().firstValue("Content-Type").orElse(""));
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals("news", entries.get("news/a.txt"));
        assertTrue(entries.get("configuration.xml").contains("Title"));
        // Exactly two entries are expected: configuration.xml and news/a.txt, stored relative to
        // the content folder.
        assertEquals(2, entries.size());

        // Without a user the download is not served
        HttpResponse<String> anonymous = CLIENT.send(HttpRequest.newBuilder(uri("/backup/download"))
                .POST(HttpRequest.BodyPublishers.ofString("settings=true")).build(), HttpResponse.BodyHandlers.ofString());
        // The request has no Authorization header, so it must get a 303 redirect whose body holds
        // no configuration data.
        assertTrue(anonymous.statusCode() == 303 && !anonymous.body().contains("configuration"), anonymous.toString());
    }
}
