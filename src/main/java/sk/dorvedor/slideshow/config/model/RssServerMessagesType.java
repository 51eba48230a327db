/*
 * A Simple XML container that gathers every rssMessage element under one parent into a list. The
 * getter returns, and the setter stores, the list object itself, so callers and this instance
 * share it, with no copy or null check.
 */
package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "RssServerMessagesType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public class RssServerMessagesType {

    /**
     * A no-argument constructor that Simple XML uses before it fills the list field.
     */
    public RssServerMessagesType() {
    }

    /**
     * Inline list of rssMessage elements with no wrapper. Null when the file has none.
     */
    @ElementList(name = "rssMessage", entry = "rssMessage", inline = true, required = false)
    private List<RssServerMessageType> rssMessage;

    /**
     * Gets the value of the rssMessage property.
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RssServerMessageType }
     *
     */
    public List<RssServerMessageType> getRssMessage() {
        return rssMessage;
    }

    /**
     * Replaces the list with the caller's object; passing null makes the message list absent.
     */
    public void setRssMessage(
            List<RssServerMessageType> rssMessage) {
        this.rssMessage = rssMessage;
    }

}
