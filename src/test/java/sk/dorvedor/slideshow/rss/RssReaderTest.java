package sk.dorvedor.slideshow.rss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.RssServerMessageDao;
import sk.dorvedor.slideshow.database.entity.RssServerMessage;

/**
 * RssReader as RssPanel uses it, on feeds served from 127.0.0.1 and on the local (/rss) messages.
 */
class RssReaderTest {

    /**
     * The media:title must lose to title, the line break and indent in "First\n  news" must
     * collapse to one space, and the escaped description holds markup plus a doubly escaped
     * ampersand, so "A &amp;amp; B" ends as "A & B".
     */
    private static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>News</title>"
            + "<item><media:title>Photo</media:title><title>First\n  news</title>"
            + "<description>&lt;p&gt;A &amp;amp; B&lt;/p&gt;</description></item>"
            + "<item><title>Second</title><description><![CDATA[<b>bold</b>\n text]]></description></item>"
            + "</channel></rss>";
    /**
     * Encoded in ISO-8859-2 with a non-ASCII title, to check that the declared charset is
     * honoured; the second entry has only content, which must serve as its description.
     */
    private static final String ATOM = "<?xml version=\"1.0\" encoding=\"ISO-8859-2\"?>"
            + "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Blog</title>"
            + "<entry><title>Žilina</title><summary>Summary text</summary></entry>"
            + "<entry><title>Only content</title><content type=\"html\">&lt;i&gt;C&lt;/i&gt;</content></entry>"
            + "</feed>";

    @TempDir
    Path dataFolder;

    private static HttpServer server;
    /**
     * A concurrent map, because the handler counts on the server's thread while the tests read on
     * theirs.
     */
    private static final Map<String, AtomicInteger> DOWNLOADS = new ConcurrentHashMap<>();

    @BeforeAll
    static void startFeedServer() throws IOException {
        BuildInfo.setupUserAgent(); // as the player does at start
        // Port 0 picks a free port; url() reads it back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            DOWNLOADS.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body = path.equals("/rss.xml") ? RSS.getBytes(StandardCharsets.UTF_8)
                    : path.equals("/atom.xml") ? ATOM.getBytes(Charset.forName("ISO-8859-2")) : new byte[0];
            // A length of -1 sends a 404 with no body, so writing the empty array afterwards sends
            // nothing.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stopFeedServer() {
        server.stop(0);
        // Leaves no cached readers for other test classes.
        RssReader.clearCache();
    }

    @BeforeEach
    void reset() {
        FileConstants.MAIN_PATH = dataFolder + "/";
        FileConstants.INTERNAL_PATH = dataFolder.resolve("internal") + "/";
        FileConstants.setFileConstants();
        RssReader.clearCache();
        DOWNLOADS.clear();
    }

    @AfterEach
    void close() {
        DatabaseManager.closeDatabase();
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static int downloads(String path) {
        AtomicInteger count = DOWNLOADS.get(path);
        return count == null ? 0 : count.get();
    }

    private static List<String> texts(List<RssMessage> messages) {
        return messages.stream().map(m -> m.getHeader() + " | " + m.getDescription()).toList();
    }

    @Test
    void rssAndAtomFeedsAreReadInOrderAndHandedOutInALoop() {
        // Sources are split on both the space and the semicolon.
        RssReader reader = RssReader.getInstance(url("/rss.xml") + " ;" + url("/atom.xml"), true);

        assertEquals(List.of("First news | A & B", "Second | bold text", "Žilina | Summary text", "Only content | C"),
                texts(reader.getAllMessages()));
        // The fifth call wraps around to the first message.
        for (String header : List.of("First news", "Second", "Žilina", "Only content", "First news")) {
            assertEquals(header, reader.getNextMessage().getHeader());
        }

        // Without removeXml the markup stays, only white space is joined
        RssReader raw = RssReader.getInstance(url("/rss.xml"), false);
        // The parser decodes the XML once, so the escaped entity shows as &amp; when markup is
        // kept.
        assertEquals(List.of("First news | <p>A &amp; B</p>", "Second | <b>bold</b> text"), texts(raw.getAllMessages()));
    }

    @Test
    void feedsAreKeptUntilClearCache() {
        String sources = url("/rss.xml") + ";" + url("/missing.xml");
        // The 404 source adds no messages and no error, so only the two RSS messages count.
        RssReader reader = RssReader.getInstance(sources, true);
        reader.getNextMessage();
        assertEquals("Second", reader.getNextMessage().getHeader());
        // The same sources string returns the cached reader, which keeps its place in the loop and
        // does not download again.
        assertSame(reader, RssReader.getInstance(sources, true));
        assertEquals(2, reader.getAllMessages().size());
        assertEquals(1, downloads("/rss.xml"));

        RssReader.clearCache();
        RssReader fresh = RssReader.getInstance(sources, true);
        // After clearCache a new reader starts again at the first message and downloads the feed a
        // second time.
        assertNotSame(reader, fresh);
        assertEquals("First news", fresh.getNextMessage().getHeader());
        assertEquals(2, downloads("/rss.xml"));

        RssMessage none = RssReader.getInstance(url("/missing.xml"), true).getNextMessage();
        // With only a failing source, the next message has an empty header and description instead
        // of being null.
        assertEquals("", none.getHeader() + none.getDescription());
    }

    @Test
    void localSourceShowsTheCurrentServerMessagesAtOnce() throws Exception {
        // The LOCAL source reads its messages from this database.
        DatabaseManager.loadDatabase();
        RssServerMessageDao dao = RssServerMessageDao.getInstance();
        long now = System.currentTimeMillis();
        // With no start and no end the first message always shows; the second ended a minute ago
        // and is left out.
        dao.create(List.of(new RssServerMessage("Sale &amp; more", "<b>Today</b> only", null, null),
                new RssServerMessage("Ended", "x", null, new Date(now - 60_000))));

        RssReader reader = RssReader.getInstance(RssReader.LOCAL + " " + url("/rss.xml"), true);
        assertEquals(List.of("Sale & more | Today only", "First news | A & B", "Second | bold text"),
                texts(reader.getAllMessages()));

        dao.create(new RssServerMessage("New", "Shown", new Date(now - 60_000), new Date(now + 60_000)));
        // A message whose window includes now shows up on a fresh LOCAL reader.
        assertEquals(List.of("Sale & more | Today only", "New | Shown"),
                texts(RssReader.getInstance(RssReader.LOCAL, true).getAllMessages()));
        // The earlier reader now returns 4 messages, the 2 local and the 2 cached feed messages,
        // so local messages are read again on each call while the feed stays cached.
        assertEquals(4, reader.getAllMessages().size());
    }
}
