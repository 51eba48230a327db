/*
 * A Simple XML mapping of one download source: a numeric id, an optional url and target name, and
 * a required clearFolder flag. id has only a setter, so code can set it for writing but cannot
 * read it through this class. The other fields have matching getters and setters.
 */
package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * One download source. The XML element is named download.
 */
@Root(name = "GrabberType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public class GrabberType {

    public GrabberType() {
    }

    /**
     * A primitive long and required: a missing or non-numeric id fails the parse rather than
     * defaulting to 0.
     */
    @Attribute(name = "id", required = true)
    private long id;
    /**
     * Optional, so it is null when the attribute is absent; callers must check before they use it.
     */
    @Attribute(name = "url", required = false)
    private String url;
    /**
     * Target folder or file name inside the content folder.
     */
    @Attribute(name = "fileName", required = false)
    private String fileName;
    /**
     * Required even though it is a boolean, so the file must state true or false explicitly.
     */
    @Attribute(name = "clearFolder", required = true)
    private boolean clearFolder;

    /**
     * Sets the value of the id property.
     *
     */
    public void setId(long value) {
        this.id = value;
    }

    /**
     * Gets the value of the url property.
     *
     */
    public String getUrl() {
        return url;
    }

    /**
     * Sets the value of the url property.
     *
     */
    public void setUrl(String value) {
        this.url = value;
    }

    /**
     * Gets the value of the fileName property.
     *
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Sets the value of the fileName property.
     *
     */
    public void setFileName(String value) {
        this.fileName = value;
    }

    /**
     * Gets the value of the clearFolder property.
     *
     */
    public boolean isClearFolder() {
        return clearFolder;
    }

    /**
     * Sets the value of the clearFolder property.
     *
     */
    public void setClearFolder(boolean value) {
        this.clearFolder = value;
    }

}
