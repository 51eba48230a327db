/*
 * A Simple XML mapping of one message: a numeric id and a title as attributes, with the
 * description as element text. id has only a setter, so it can be set for export but cannot be
 * read through this class.
 */
package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * One message of the built-in RSS server. The description is the element text.
 */
@Root(name = "RssServerMessageType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public class RssServerMessageType {

    public RssServerMessageType() {
    }

    /**
     * A primitive long and required: a missing or non-numeric id fails the parse.
     */
    @Attribute(name = "id", required = true)
    private long id;
    /**
     * Required, so a message element without a title is rejected on read.
     */
    @Attribute(name = "title", required = true)
    private String title;
    /**
     * Optional text; an element with no content leaves description null.
     */
    @Text(required = false)
    private String description;

    /**
     * Sets the value of the id property.
     *
     */
    public void setId(long value) {
        this.id = value;
    }

    /**
     * Gets the value of the title property.
     *
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the value of the title property.
     *
     */
    public void setTitle(String value) {
        this.title = value;
    }

    /**
     * Gets the value of the description property.
     *
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     *
     */
    public void setDescription(String value) {
        this.description = value;
    }

}
