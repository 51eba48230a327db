package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Maps one key code to actions. keyCode and actionDown are required; actionUp may be absent.
 */
@Root(name = "KeyMappingType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public class KeyMappingType {

    public KeyMappingType() {
    }

    @ElementList(name = "property", entry = "property", inline = true, required = false)
    private List<PropertyType> property;
    /**
     * A primitive int, so it always holds a value once parsed; required means a missing attribute
     * fails the parse.
     */
    @Attribute(name = "keyCode", required = true)
    private int keyCode;
    /**
     * Optional, so getActionUp can return null while getActionDown is set by any successful parse.
     */
    @Attribute(name = "actionUp", required = false)
    private String actionUp;
    @Attribute(name = "actionDown", required = true)
    private String actionDown;

    /**
     * Gets the value of the property property.
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PropertyType }
     *
     */
    public List<PropertyType> getProperty() {
        return property;
    }

    public void setProperty(
            List<PropertyType> property) {
        this.property = property;
    }

    /**
     * Gets the value of the keyCode property.
     *
     */
    public int getKeyCode() {
        return keyCode;
    }

    /**
     * Sets the value of the keyCode property.
     *
     */
    public void setKeyCode(int value) {
        this.keyCode = value;
    }

    /**
     * Gets the value of the actionUp property.
     *
     */
    public String getActionUp() {
        return actionUp;
    }

    /**
     * Sets the value of the actionUp property.
     *
     */
    public void setActionUp(String value) {
        this.actionUp = value;
    }

    /**
     * Gets the value of the actionDown property.
     *
     */
    public String getActionDown() {
        return actionDown;
    }

    /**
     * Sets the value of the actionDown property.
     *
     */
    public void setActionDown(String value) {
        this.actionDown = value;
    }

}
