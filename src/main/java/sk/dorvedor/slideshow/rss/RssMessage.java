/*
 * Holds one message as two strings set once in the constructor and never null, so readers need no
 * null checks; RssReader builds them from texts it has already cleaned.
 */
package sk.dorvedor.slideshow.rss;

/**
 * One message of an RSS feed or of the local RSS server messages: a header (title) and a
 * description. Neither is null.
 */
public class RssMessage {

    private final String header;
    private final String description;

    /**
     * Null values become empty texts.
     */
    public RssMessage(String header, String description) {
        this.header = header == null ? "" : header;
        this.description = description == null ? "" : description;
    }

    public String getHeader() {
        return header;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "RssMessage{header=" + header + ", description=" + description + '}';
    }
}
