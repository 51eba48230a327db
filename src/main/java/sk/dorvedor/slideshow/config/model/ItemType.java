/*
 * A Simple XML mapping of one content item: four required attributes plus any number of property
 * child elements placed directly under the item. The itemType attribute converts to the
 * ItemTypeType enum by name, so an unknown value fails the whole parse. The accessors only read
 * and replace fields, with no copying or checks.
 */
package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * One item. id, itemType, fileName and description are required; playlist content refers to
 * the item by id.
 */
@Root(name = "ItemType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public class ItemType {

    /**
     * Simple XML needs this no-argument constructor to create items.
     */
    public ItemType() {
    }

    /**
     * Inline, so each property element sits directly inside the item with no wrapper. When none
     * are present the list is null, not empty.
     */
    @ElementList(name = "property", entry = "property", inline = true, required = false)
    private List<PropertyType> property;
    /**
     * Id in the exporting database; content elements refer to it.
     */
    @Attribute(name = "id", required = true)
    private long id;
    /**
     * Must match an ItemTypeType constant name exactly.
     */
    @Attribute(name = "itemType", required = true)
    private ItemTypeType itemType;
    /**
     * May be empty for items that show no file.
     */
    @Attribute(name = "fileName", required = true)
    private String fileName;
    /**
     * Required, so an item element without a description attribute fails to parse.
     */
    @Attribute(name = "description", required = true)
    private String description;

    /**
     * Gets the value of the property property.
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PropertyType }
     *
     */
    public List<PropertyType> getProperty() {
        // Returns the field itself, so changes made through the returned list change this item,
        // and the result may be null.
        return property;
    }

    public void setProperty(
            List<PropertyType> property) {
        // Stores the given list itself, not a copy, and accepts null.
        this.property = property;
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
     * Gets the value of the itemType property.
     *
     * @return possible object is {@link ItemTypeType }
     *
     */
    public ItemTypeType getItemType() {
        return itemType;
    }

    /**
     * Sets the value of the itemType property.
     *
     * @param value allowed object is {@link ItemTypeType }
     *
     */
    public void setItemType(ItemTypeType value) {
        this.itemType = value;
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
