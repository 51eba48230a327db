/*
 * A Simple XML mapping of one typed extra value: type is a required attribute and value is
 * optional element text. The framework fills the fields directly, and the accessors only read or
 * replace them.
 */
package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * Extra data that is not stored in the database, told apart by type (for example
 * HARDWARE_DRIVER). The value is the element text.
 */
@Root(name = "AdditionalDataType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public class AdditionalDataType {

    /**
     * Simple XML uses this no-argument constructor to create the object before it sets the fields.
     */
    public AdditionalDataType() {
    }

    /**
     * Required: an element without a type attribute fails to deserialize.
     */
    @Attribute(name = "type", required = true)
    private String type;
    /**
     * Not required, so an element with no text leaves value null.
     */
    @Text(required = false)
    private String value;

    /**
     * Gets the value of the type property.
     *
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     *
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the value property.
     *
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     *
     */
    public void setValue(String value) {
        this.value = value;
    }

}
