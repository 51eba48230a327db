package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Required: musicType, id, name. Optional and nullable: number, action, and both inline lists.
 */
@Root(name = "PlaylistType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public class PlaylistType {

    public PlaylistType() {
    }

    /**
     * Inline content elements kept in document order. Null, not empty, when the playlist has none.
     */
    @ElementList(name = "content", entry = "content", inline = true, required = false)
    private List<ContentType> content;
    @ElementList(name = "property", entry = "property", inline = true, required = false)
    private List<PropertyType> property;
    /**
     * Required. A missing or unknown musicType value fails the parse.
     */
    @Attribute(name = "musicType", required = true)
    private MusicTypeType musicType;
    @Attribute(name = "id", required = true)
    private long id;
    @Attribute(name = "name", required = true)
    private String name;
    /**
     * Boxed Integer, so absence reads as null rather than 0. Callers must check before unboxing.
     */
    @Attribute(name = "number", required = false)
    private Integer number;
    /**
     * Optional, so getAction may return null, unlike PanelType.animationType, which is required.
     */
    @Attribute(name = "action", required = false)
    private PlaylistActionType action;

    /**
     * Gets the value of the content property.
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ContentType }
     *
     */
    public List<ContentType> getContent() {
        return content;
    }

    public void setContent(
            List<ContentType> content) {
        this.content = content;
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
     * Gets the value of the musicType property.
     *
     * @return possible object is {@link MusicTypeType }
     *
     */
    public MusicTypeType getMusicType() {
        return musicType;
    }

    /**
     * Sets the value of the musicType property.
     *
     * @param value allowed object is {@link MusicTypeType }
     *
     */
    public void setMusicType(MusicTypeType value) {
        this.musicType = value;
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
     * Gets the value of the number property.
     *
     * @return possible object is {@link Integer }
     *
     */
    public Integer getNumber() {
        return number;
    }

    /**
     * Sets the value of the number property.
     *
     * @param value allowed object is {@link Integer }
     *
     */
    public void setNumber(Integer value) {
        this.number = value;
    }

    /**
     * Gets the value of the action property.
     *
     * @return possible object is {@link PlaylistActionType }
     *
     */
    public PlaylistActionType getAction() {
        return action;
    }

    /**
     * Sets the value of the action property.
     *
     * @param value allowed object is {@link PlaylistActionType }
     *
     */
    public void setAction(PlaylistActionType value) {
        this.action = value;
    }

}
