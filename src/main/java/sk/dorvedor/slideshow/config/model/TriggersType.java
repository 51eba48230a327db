/*
 * Maps the triggers section of the configuration file as two optional child elements, the editor
 * workspace and the generated code. Both are held as plain strings, so their text passes through
 * read and write with no parsing.
 */
package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Trigger workspace (editor state) and the generated script, both kept verbatim as element text.
 */
@Root(name = "TriggersType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public class TriggersType {

    /**
     * No-argument constructor through which Simple XML creates the object.
     */
    public TriggersType() {
    }

    /**
     * Optional: when the element is missing the field stays null.
     */
    @Element(name = "workspace", required = false)
    private String workspace;
    /**
     * An empty script reads back as an empty string.
     */
    @Element(name = "code", required = false)
    private String code;

    /**
     * Gets the value of the workspace property.
     *
     */
    public String getWorkspace() {
        return workspace;
    }

    /**
     * Sets the value of the workspace property.
     *
     */
    public void setWorkspace(String value) {
        this.workspace = value;
    }

    /**
     * Gets the value of the code property.
     *
     */
    public String getCode() {
        // Returns the text as read, with no trimming or parsing.
        return code;
    }

    /**
     * Sets the value of the code property.
     *
     */
    public void setCode(String value) {
        this.code = value;
    }

}
