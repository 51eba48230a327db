/*
 * A Simple XML mapping of a file header that holds the writer's version, the export time and an
 * optional description child element. version and exported have only setters, so they are filled
 * for writing and the framework reads them through the fields. description is the only value
 * exposed by a getter. The accessors store and return values unchanged.
 */
package sk.dorvedor.slideshow.config.model;

import java.time.LocalDateTime;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Describes the file itself: the app version that wrote it, when, and an optional note.
 * The export adds an XML comment to this element.
 */
@Root(name = "InfoType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public class InfoType {

    /**
     * Simple XML uses this no-argument constructor to create the object before it fills the
     * fields.
     */
    public InfoType() {
    }

    /**
     * Version of the app that wrote the file.
     */
    @Attribute(name = "version", required = true)
    private String version;
    /**
     * Local date-time of the export, without a zone.
     */
    @Attribute(name = "exported", required = true)
    private LocalDateTime exported;
    /**
     * Optional note; null when the export was given none.
     */
    @Element(name = "description", required = false)
    private String description;

    /**
     * Sets the value of the version property.
     *
     */
    public void setVersion(String value) {
        // There is no getter, so a version read from a file is kept only in the field.
        this.version = value;
    }

    /**
     * Sets the value of the exported property.
     *
     * @param value allowed object is {@link LocalDateTime }
     *
     */
    public void setExported(LocalDateTime value) {
        // There is no getter, so an exported time that is read in cannot be retrieved through this
        // class.
        this.exported = value;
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
