/*
 * A Simple XML mapping of one rotation setting: an optional display id plus a required integer
 * rotation. The accessors read and replace the fields with no range check, so any int is stored as
 * given.
 */
package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Screen rotation of one display. A missing displayId means the main display.
 */
@Root(name = "ScreenLayoutRotationType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public class ScreenLayoutRotationType {

    public ScreenLayoutRotationType() {
    }

    /**
     * Optional, so it is null when the attribute is absent.
     */
    @Attribute(name = "displayId", required = false)
    private String displayId;
    /**
     * A primitive int and required: a missing or non-integer rotation fails the parse.
     */
    @Attribute(name = "rotation", required = true)
    private int rotation;

    /**
     * Gets the value of the displayId property.
     *
     */
    public String getDisplayId() {
        return displayId;
    }

    /**
     * Sets the value of the displayId property.
     *
     */
    public void setDisplayId(String value) {
        this.displayId = value;
    }

    /**
     * Gets the value of the rotation property.
     *
     */
    public int getRotation() {
        return rotation;
    }

    /**
     * Sets the value of the rotation property.
     *
     */
    public void setRotation(int value) {
        this.rotation = value;
    }

}
