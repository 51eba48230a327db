/*
 * Maps one setting element of the configuration file, a required key attribute with the element
 * text as its value. Simple XML reads and writes the two fields directly, and the plain accessors
 * serve the code that turns settings into this form and back.
 */
package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * One user setting. The key is the lower-case name of the setting; the value is the element text,
 * so line breaks in it survive, and an empty value reads back as null.
 */
@Root(name = "SettingType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public class SettingType {

    /**
     * Simple XML needs this no-argument constructor to create an instance before it fills the
     * fields.
     */
    public SettingType() {
    }

    /**
     * Because the attribute is required, reading a setting element without a key fails instead of
     * giving a null key.
     */
    @Attribute(name = "key", required = true)
    private String key;
    /**
     * Optional, so a setting element with no text is still read.
     */
    @Text(required = false)
    private String value;

    /**
     * Gets the value of the key property.
     *
     */
    public String getKey() {
        return key;
    }

    /**
     * Sets the value of the key property.
     *
     */
    public void setKey(String value) {
        this.key = value;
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
