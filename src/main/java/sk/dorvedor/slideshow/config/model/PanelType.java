package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Most attributes are required primitives, so the parse fails on a missing one instead of
 * defaulting. displayId is the only optional attribute.
 */
@Root(name = "PanelType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public class PanelType {

    public PanelType() {
    }

    /**
     * Two inline lists share this parent. They are told apart only by entry name, schedule versus
     * property, so those names must stay distinct.
     */
    @ElementList(name = "schedule", entry = "schedule", inline = true, required = false)
    private List<PlaylistScheduleType> schedule;
    @ElementList(name = "property", entry = "property", inline = true, required = false)
    private List<PropertyType> property;
    /**
     * Position and size are doubles with no range check here. Values are stored exactly as written
     * in the file.
     */
    @Attribute(name = "y", required = true)
    private double y;
    @Attribute(name = "width", required = true)
    private double width;
    /**
     * Optional, so getDisplayId may return null; every other scalar attribute here always has a
     * value.
     */
    @Attribute(name = "displayId", required = false)
    private String displayId;
    @Attribute(name = "x", required = true)
    private double x;
    /**
     * Required string, kept verbatim; no colour parsing happens in this class.
     */
    @Attribute(name = "backgroundColor", required = true)
    private String backgroundColor;
    /**
     * An int, unlike the long ids in PlaylistType and FileDataType.
     */
    @Attribute(name = "id", required = true)
    private int id;
    @Attribute(name = "name", required = true)
    private String name;
    @Attribute(name = "height", required = true)
    private double height;
    /**
     * Required boolean. Nothing in this class enforces how many panels set it to true.
     */
    @Attribute(name = "mainPanel", required = true)
    private boolean mainPanel;
    /**
     * Required here, so a panel without animationType fails to parse. The value must match an
     * AnimationTypeType constant name exactly.
     */
    @Attribute(name = "animationType", required = true)
    private AnimationTypeType animationType;
    /**
     * Required int, stored without a range check.
     */
    @Attribute(name = "animationLength", required = true)
    private int animationLength;

    /**
     * Gets the value of the schedule property.
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PlaylistScheduleType }
     *
     */
    public List<PlaylistScheduleType> getSchedule() {
        return schedule;
    }

    public void setSchedule(
            List<PlaylistScheduleType> schedule) {
        this.schedule = schedule;
    }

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
     * Gets the value of the y property.
     *
     */
    public double getY() {
        return y;
    }

    /**
     * Sets the value of the y property.
     *
     */
    public void setY(double value) {
        this.y = value;
    }

    /**
     * Gets the value of the width property.
     *
     */
    public double getWidth() {
        return width;
    }

    /**
     * Sets the value of the width property.
     *
     */
    public void setWidth(double value) {
        this.width = value;
    }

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
     * Gets the value of the x property.
     *
     */
    public double getX() {
        return x;
    }

    /**
     * Sets the value of the x property.
     *
     */
    public void setX(double value) {
        this.x = value;
    }

    /**
     * Gets the value of the backgroundColor property.
     *
     */
    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Sets the value of the backgroundColor property.
     *
     */
    public void setBackgroundColor(String value) {
        this.backgroundColor = value;
    }

    /**
     * Gets the value of the id property.
     *
     */
    public int getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     *
     */
    public void setId(int value) {
        this.id = value;
    }

    /**
     * Gets the value of the name property.
     *
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the height property.
     *
     */
    public double getHeight() {
        return height;
    }

    /**
     * Sets the value of the height property.
     *
     */
    public void setHeight(double value) {
        this.height = value;
    }

    /**
     * Gets the value of the mainPanel property.
     *
     */
    public boolean isMainPanel() {
        return mainPanel;
    }

    /**
     * Sets the value of the mainPanel property.
     *
     */
    public void setMainPanel(boolean value) {
        this.mainPanel = value;
    }

    /**
     * Gets the value of the animationType property.
     *
     * @return possible object is {@link AnimationTypeType }
     *
     */
    public AnimationTypeType getAnimationType() {
        return animationType;
    }

    /**
     * Sets the value of the animationType property.
     *
     * @param value allowed object is {@link AnimationTypeType }
     *
     */
    public void setAnimationType(AnimationTypeType value) {
        this.animationType = value;
    }

    /**
     * Gets the value of the animationLength property.
     *
     */
    public int getAnimationLength() {
        return animationLength;
    }

    /**
     * Sets the value of the animationLength property.
     *
     */
    public void setAnimationLength(int value) {
        this.animationLength = value;
    }

}
