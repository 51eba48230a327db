/*
 * A Simple XML mapping of one screen layout: the attributes id, name, interval and two flags, plus
 * three inline child lists for rotations, panels and schedules that sit directly under the layout
 * element. Each list field is null when its elements are absent. The list getters and setters hand
 * the same list object in and out without copying. id has only a setter, so it can be set for
 * export but is not exposed for reading here.
 */
package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * One screen layout with its rotations, panels and schedules. Three inline lists share this
 * parent and are told apart by entry name only.
 */
@Root(name = "ScreenLayoutType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public class ScreenLayoutType {

    /**
     * A no-argument constructor that Simple XML needs to create the layout before it fills the
     * fields.
     */
    public ScreenLayoutType() {
    }

    /**
     * screenRotation elements appear directly under the layout with no wrapper; the list is null
     * when there are none.
     */
    @ElementList(name = "screenRotation", entry = "screenRotation", inline = true, required = false)
    private List<ScreenLayoutRotationType> screenRotation;
    /**
     * Holds the PanelType children read from panel elements; the list is null when the layout has
     * none.
     */
    @ElementList(name = "panel", entry = "panel", inline = true, required = false)
    private List<PanelType> panel;
    /**
     * Null, not empty, when the layout has no schedule.
     */
    @ElementList(name = "schedule", entry = "schedule", inline = true, required = false)
    private List<ScreenLayoutScheduleType> schedule;
    /**
     * A primitive int and required, so a missing or non-integer id fails the parse. It is an int
     * here, while items use long.
     */
    @Attribute(name = "id", required = true)
    private int id;
    /**
     * Required, so a layout element without a name is rejected on read.
     */
    @Attribute(name = "name", required = true)
    private String name;
    /**
     * Rotation interval of the layout; 0 means none.
     */
    @Attribute(name = "interval", required = true)
    private double interval;
    /**
     * Required flags: screensaver and powerOff must both be present as true or false.
     */
    @Attribute(name = "screensaver", required = true)
    private boolean screensaver;
    @Attribute(name = "powerOff", required = true)
    private boolean powerOff;

    /**
     * Gets the value of the screenRotation property.
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ScreenLayoutRotationType }
     *
     */
    public List<ScreenLayoutRotationType> getScreenRotation() {
        // Returns the field itself, which may be null; callers that iterate over it must check for
        // null first.
        return screenRotation;
    }

    public void setScreenRotation(
            List<ScreenLayoutRotationType> screenRotation) {
        this.screenRotation = screenRotation;
    }

    /**
     * Gets the value of the panel property.
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PanelType }
     *
     */
    public List<PanelType> getPanel() {
        // Returns the shared panel list, which may be null when the layout has no panels.
        return panel;
    }

    public void setPanel(
            List<PanelType> panel) {
        // Stores the caller's list, not a copy; null is accepted.
        this.panel = panel;
    }

    /**
     * Gets the value of the schedule property.
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ScreenLayoutScheduleType }
     *
     */
    public List<ScreenLayoutScheduleType> getSchedule() {
        return schedule;
    }

    public void setSchedule(
            List<ScreenLayoutScheduleType> schedule) {
        this.schedule = schedule;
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
     * Gets the value of the interval property.
     *
     */
    public double getInterval() {
        // Parsed as a double, so fractional values such as 2.5 are kept.
        return interval;
    }

    /**
     * Sets the value of the interval property.
     *
     */
    public void setInterval(double value) {
        // The value is not checked; negative or NaN intervals are stored as given.
        this.interval = value;
    }

    /**
     * Gets the value of the screensaver property.
     *
     */
    public boolean isScreensaver() {
        return screensaver;
    }

    /**
     * Sets the value of the screensaver property.
     *
     */
    public void setScreensaver(boolean value) {
        this.screensaver = value;
    }

    /**
     * Gets the value of the powerOff property.
     *
     */
    public boolean isPowerOff() {
        return powerOff;
    }

    /**
     * Sets the value of the powerOff property.
     *
     */
    public void setPowerOff(boolean value) {
        this.powerOff = value;
    }

}
