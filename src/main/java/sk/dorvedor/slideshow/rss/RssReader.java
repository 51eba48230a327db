/*
 * Turns feed URLs and the local source into a looping series of one-line messages. getInstance
 * hands out one reader per source text and flag from the static INSTANCES map. getNextMessage asks
 * getAllMessages for the current list, which reads local messages from the database and feeds
 * through the per-reader cache, downloading and parsing them with DOM when one is missing or
 * expired. Every text passes cleanText before it becomes an RssMessage. The map is guarded by its
 * own lock, and each reader's feeds and position by the reader's monitor.
 */
package sk.dorvedor.slideshow.rss;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import sk.dorvedor.slideshow.database.dao.RssServerMessageDao;
import sk.dorvedor.slideshow.database.entity.RssServerMessage;
import sk.dorvedor.slideshow.exception.UnsuccessfulRequestException;
import sk.dorvedor.slideshow.utils.HttpUtils;

/**
 * Reads the messages of one or more RSS 2.0, RSS 1.0 or Atom feeds, or of the local RSS server
 * messages (source "local", edited on the /rss page), and hands them out one by one in a loop.
 * <p>
 * Readers are shared by source text, so every panel showing the same feeds moves through the
 * same messages. Cache rules: a feed is downloaded again once its messages are
 * {@link #CACHE_VALIDITY} ms old; after a failed download the previous messages stay until the next
 * try. Local messages are read from the database on every
 * call, so that changes on the /rss page and their start and end times show at once.
 * {@link #clearCache()} drops all readers with their messages and positions.
 */
public class RssReader {

    private static final Logger LOG = LoggerFactory.getLogger(RssReader.class);

    /**
     * Source naming the local RSS server messages.
     */
    public static final String LOCAL = "local";

    /**
     * How long downloaded feed messages are used, in milliseconds (15 minutes).
     */
    static final long CACHE_VALIDITY = 15 * 60 * 1000L;

    /**
     * Splits on any run of ';' and white space, e.g. "a; b\n local" gives a, b and local.
     */
    private static final Pattern SOURCE_SEPARATOR = Pattern.compile("[;\\s]+");
    /**
     * Matches up to the first '>', so an unclosed '<' with no later '>' stays in the text.
     */
    private static final Pattern XML_TAG = Pattern.compile("<[^>]*>");
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");
    /**
     * Namespaces whose title, description, summary and content elements getChildText accepts,
     * besides elements in no namespace.
     */
    private static final List<String> FEED_NAMESPACES = Arrays.asList(
            "http://www.w3.org/2005/Atom", "http://purl.org/rss/1.0/", "http://backend.userland.com/rss2");

    /**
     * Readers by source text and removeXml flag; guarded by itself.
     */
    private static final Map<String, RssReader> INSTANCES = new HashMap<>();

    private final List<String> sources;
    private final boolean removeXml;
    /**
     * Downloaded feeds by URL with their load time; a URL listed twice shares one entry.
     */
    private final Map<String, Feed> feeds = new HashMap<>();
    /**
     * Index of the next message in the combined list; it may point past the end after the list
     * shrinks.
     */
    private int position;

    /**
     * Returns the shared reader of the sources.
     *
     * @param rssUrls   feed URLs or "local", separated by ';' or white space
     * @param removeXml true to strip XML/HTML tags and entities from the messages
     */
    public static RssReader getInstance(String rssUrls, boolean removeXml) {
        // The flag is part of the key because cleaned and raw messages differ; "a;b" and "a b" get
        // separate readers although their sources are the same.
        String key = removeXml + "|" + rssUrls;
        synchronized (INSTANCES) {
            // A null rssUrls gives a key ending in "null" and a reader with no sources.
            return INSTANCES.computeIfAbsent(key, k -> new RssReader(rssUrls, removeXml));
        }
    }

    /**
     * Drops all readers, so messages are read again and start from the first one.
     */
    public static void clearCache() {
        synchronized (INSTANCES) {
            // Readers still held by callers keep their own feeds; only later getInstance calls get
            // fresh readers.
            INSTANCES.clear();
        }
        LOG.debug("RSS cache cleared");
    }

    private RssReader(String rssUrls, boolean removeXml) {
        this.removeXml = removeXml;
        this.sources = new ArrayList<>();
        if (rssUrls != null) {
            // Trimming first keeps leading spaces from making an empty first part; a leading ';'
            // still does, hence the isEmpty check.
            for (String source : SOURCE_SEPARATOR.split(rssUrls.trim())) {
                if (!source.isEmpty()) {
                    sources.add(source);
                }
            }
        }
    }

    /**
     * Returns the next message, starting again with the first after the last one. Returns a
     * message with empty texts when there are none.
     */
    public synchronized RssMessage getNextMessage() {
        // The list is rebuilt on every call, so local messages and expired feeds are read again
        // here.
        List<RssMessage> messages = getAllMessages();
        if (messages.isEmpty()) {
            position = 0;
            return new RssMessage("", "");
        }
        // The list can shrink between calls; e.g. with position 5 and now 3 messages, it restarts
        // at the first.
        if (position >= messages.size()) {
            position = 0;
        }
        // Returns the message at position, then advances; with 3 messages successive calls give
        // indexes 0, 1, 2, 0.
        return messages.get(position++);
    }

    /**
     * Returns the messages of all sources, in source order.
     */
    public synchronized List<RssMessage> getAllMessages() {
        List<RssMessage> result = new ArrayList<>();
        for (String source : sources) {
            // Case-insensitive, so "LOCAL" also names the database messages.
            if (LOCAL.equalsIgnoreCase(source)) {
                result.addAll(readLocalMessages());
            } else {
                // getFeed never throws; it gives an empty list when the feed never loaded.
                result.addAll(getFeed(source).messages);
            }
        }
        return result;
    }

    private List<RssMessage> readLocalMessages() {
        List<RssMessage> result = new ArrayList<>();
        try {
            // A database failure leaves out the local messages for this call only.
            for (RssServerMessage message : RssServerMessageDao.getInstance().getAllCurrent()) {
                result.add(createMessage(message.getTitle(), message.getDescription()));
            }
        } catch (SQLException ex) {
            LOG.error("Can't read local RSS messages", ex);
        }
        return result;
    }

    private Feed getFeed(String url) {
        long now = System.currentTimeMillis();
        Feed feed = feeds.get(url);
        // Example: a feed loaded at time t is downloaded again by the first call at or after t +
        // 900000 ms.
        if (feed == null || now - feed.loadedAt >= CACHE_VALIDITY) {
            try {
                feed = new Feed(downloadFeed(url), now);
                LOG.debug("RSS feed '{}' read, {} messages", url, feed.messages.size());
                feeds.put(url, feed);
            } catch (Exception ex) {
                // Any exception, including an invalid URL or a non-success status, keeps the
                // previous messages.
                LOG.error("Can't read RSS feed '{}'", url, ex);
                // A stale feed keeps its old loadedAt, so every later call tries again; an empty
                // result from a first failure isn't stored, so it is retried as well.
                return feed != null ? feed : new Feed(Collections.emptyList(), now);
            }
        }
        return feed;
    }

    private List<RssMessage> downloadFeed(String url) throws IOException, SAXException, ParserConfigurationException {
        Request request = new Request.Builder().url(url).build();
        // Try-with-resources closes the response on every path.
        try (Response response = HttpUtils.getDefaultFastClient().newCall(request).execute()) {
            // A non-2xx status throws with its code, which getFeed logs.
            if (!response.isSuccessful()) {
                throw new UnsuccessfulRequestException(
                        "Request to \"" + url + "\" returned " + response.code() + ": \"" + response.message() + "\"",
                        response.code());
            }
            try (InputStream input = response.body().byteStream()) {
                return parseFeed(input);
            }
        }
    }

    /**
     * Reads the items of an RSS 2.0 or 1.0 feed (title, description) or the entries of an Atom
     * feed (title, summary or content). The bytes are decoded as the XML declaration says.
     */
    List<RssMessage> parseFeed(InputStream input) throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Secure processing, together with the disabled external entities and external DTD loading
        // below, keeps the parser from fetching other files or URLs named in a feed.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(input);

        // Any namespace matches, so RSS 2.0 items and RSS 1.0 items are both found, in document
        // order.
        NodeList items = document.getElementsByTagNameNS("*", "item");
        // Atom entries are read only when no item exists; a document with both uses its items.
        if (items.getLength() == 0) {
            items = document.getElementsByTagNameNS("*", "entry");
        }
        List<RssMessage> result = new ArrayList<>();
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            // Tries description, then summary, then content; a missing title becomes an empty
            // header in cleanText.
            String description = getChildText(item, "description");
            if (description == null) {
                description = getChildText(item, "summary");
            }
            if (description == null) {
                description = getChildText(item, "content");
            }
            result.add(createMessage(getChildText(item, "title"), description));
        }
        return result;
    }

    /**
     * Text of the first child element with the name, in no namespace or a feed namespace, so
     * that e.g. media:title is skipped. Null when there is none.
     */
    private static String getChildText(Element parent, String name) {
        // Only direct children are searched, so nested elements with the same name are ignored.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getLocalName())
                    && (node.getNamespaceURI() == null || FEED_NAMESPACES.contains(node.getNamespaceURI()))) {
                // getTextContent joins all text below the element, CDATA included, so HTML inside
                // a description arrives as text.
                return node.getTextContent();
            }
        }
        return null;
    }

    /**
     * White space runs become single spaces, so every text stays on one line. With removeXml,
     * tags are removed and entities decoded first, e.g. "&lt;p&gt;A &amp;amp; B&lt;/p&gt;" read
     * as "<p>A &amp; B</p>" becomes "A & B".
     */
    private RssMessage createMessage(String header, String description) {
        return new RssMessage(cleanText(header), cleanText(description));
    }

    private String cleanText(String text) {
        if (text == null) {
            return "";
        }
        if (removeXml) {
            // Tags become spaces rather than nothing, so "a<br>b" gives "a b"; because unescaping
            // comes after tag removal, escaped markup like "&lt;b&gt;" survives as "<b>".
            text = StringEscapeUtils.unescapeHtml4(XML_TAG.matcher(text).replaceAll(" "));
        }
        // Without removeXml only white space changes, so tags stay in the text.
        return WHITESPACE.matcher(text).replaceAll(" ").trim();
    }

    /**
     * messages may be the immutable empty list, so it is only ever read.
     */
    private static final class Feed {
        private final List<RssMessage> messages;
        private final long loadedAt;

        private Feed(List<RssMessage> messages, long loadedAt) {
            this.messages = messages;
            this.loadedAt = loadedAt;
        }
    }
}
