package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "ContentType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public class ContentType {

    public ContentType() {
    }

    /**
     * Both attributes are required, so an element missing either one fails to parse instead of
     * defaulting to zero.
     */
    @Attribute(name = "length", required = true)
    private int length;
    /**
     * A long, matching the width of the other id fields.
     */
    @Attribute(name = "itemId", required = true)
    private long itemId;

    /**
     * Gets the value of the length property.
     *
     */
    public int getLength() {
        return length;
    }

    /**
     * Sets the value of the length property.
     *
     */
    public void setLength(int value) {
        this.length = value;
    }

    /**
     * Gets the value of the itemId property.
     *
     */
    public long getItemId() {
        return itemId;
    }

    /**
     * Sets the value of the itemId property.
     *
     */
    public void setItemId(long value) {
        this.itemId = value;
    }

}
