package sk.dorvedor.slideshow.config.model;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * One per-file record. fileName and id are required; the scheduling attributes are optional and
 * stay null when absent.
 */
@Root(name = "FileDataType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public class FileDataType {

    public FileDataType() {
    }

    /**
     * Inline list of property elements with no wrapper. Null when none are present.
     */
    @ElementList(name = "property", entry = "property", inline = true, required = false)
    private List<PropertyType> property;
    @Attribute(name = "fileName", required = true)
    private String fileName;
    /**
     * Optional. timeFrom and timeTo are independent, so either may be null without the other.
     */
    @Attribute(name = "timeTo", required = false)
    private LocalTime timeTo;
    /**
     * Optional date-time values. Each may be null on its own, and they are stored exactly as
     * parsed with no ordering applied between them.
     */
    @Attribute(name = "deleteWhen", required = false)
    private LocalDateTime deleteWhen;
    @Attribute(name = "startWhen", required = false)
    private LocalDateTime startWhen;
    /**
     * Required. A missing id fails the parse rather than leaving zero.
     */
    @Attribute(name = "id", required = true)
    private long id;
    @Attribute(name = "timeFrom", required = false)
    private LocalTime timeFrom;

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
     * Gets the value of the timeTo property.
     *
     */
    public LocalTime getTimeTo() {
        return timeTo;
    }

    /**
     * Sets the value of the timeTo property.
     *
     */
    public void setTimeTo(LocalTime value) {
        this.timeTo = value;
    }

    /**
     * Gets the value of the deleteWhen property.
     *
     */
    public LocalDateTime getDeleteWhen() {
        return deleteWhen;
    }

    /**
     * Sets the value of the deleteWhen property.
     *
     */
    public void setDeleteWhen(LocalDateTime value) {
        this.deleteWhen = value;
    }

    /**
     * Gets the value of the startWhen property.
     *
     */
    public LocalDateTime getStartWhen() {
        return startWhen;
    }

    /**
     * Sets the value of the startWhen property.
     *
     */
    public void setStartWhen(LocalDateTime value) {
        this.startWhen = value;
    }

    /**
     * Gets the value of the id property.
     *
     */
    public long getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     *
     */
    public void setId(long value) {
        this.id = value;
    }

    /**
     * Gets the value of the timeFrom property.
     *
     */
    public LocalTime getTimeFrom() {
        return timeFrom;
    }

    /**
     * Sets the value of the timeFrom property.
     *
     */
    public void setTimeFrom(LocalTime value) {
        this.timeFrom = value;
    }

}
