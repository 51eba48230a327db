/*
 * Holds one playable content entry: a file name, path pattern or address, its item type, a
 * description and a free map of type-specific properties. The constructors fix the id, file name
 * and description, and only the type and the property map can be replaced afterwards. getLabel
 * picks the text shown to a person from the description and the file name.
 */
package sk.dorvedor.slideshow.database.entity;

import java.util.HashMap;
import java.util.Map;

import sk.dorvedor.slideshow.enums.ItemType;

/**
 * Item: the content to play (file name or pattern, type, description and type-specific
 * properties).
 */
public class Item {

    /**
     * DB ID.
     */
    private Long id;

    /**
     * File name, path pattern or address, depending on the type.
     */
    private String fileName;

    /**
     * Type of the item.
     */
    private ItemType type;

    /**
     * Description, also used as the name of the linked playlist.
     */
    private String description;

    /**
     * Properties that depend on the type. Never null unless set so.
     */
    private Map<String, String> properties = new HashMap<>();

    /**
     * Folder the file name is resolved in, null for the shared content folder. Not stored.
     */
    private String contentPath;

    /**
     * Empty constructor.
     */
    public Item() {
    }

    /**
     * Constructor with all data.
     *
     * @param id          id
     * @param fileName    file name
     * @param type        type
     * @param description description
     */
    public Item(final Long id, final String fileName, final ItemType type, final String description) {
        // Every value is kept exactly as given, so an empty or null description is stored and only
        // resolved later in getLabel.
        this.id = id;
        this.fileName = fileName;
        this.type = type;
        this.description = description;
    }

    /**
     * Constructor without DB id.
     *
     * @param fileName    file name
     * @param type        type
     * @param description description
     */
    public Item(final String fileName, final ItemType type, final String description) {
        // The id stays null here, and the class has no id setter, so only the four-argument
        // constructor ever gives an item an id.
        this.fileName = fileName;
        this.type = type;
        this.description = description;
    }

    public Long getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public ItemType getType() {
        return type;
    }

    /**
     * The type is the only scalar field with a setter, so an item's type can change after
     * construction while its file name and description cannot.
     */
    public void setType(final ItemType type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Name shown to a person: the description, or the file name when there is none.
     */
    public String getLabel() {
        // Example: a description of "" with a file name of "a.jpg" gives "a.jpg", and a null
        // description does the same; when both are null the result is null.
        return description != null && !description.isEmpty() ? description : fileName;
    }

    /**
     * Returns the live map, so a put by the caller changes this item; after setProperties(null) it
     * returns null.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Stores the caller's map reference itself, so later changes to that map show up in this item.
     */
    public void setProperties(final Map<String, String> properties) {
        this.properties = properties;
    }

    public String getContentPath() {
        return contentPath;
    }

    @Override
    public String toString() {
        // contentPath is not part of the text.
        return "Item{"
                + "id=" + id
                + ", fileName='" + fileName + '\''
                + ", type=" + type
                + ", description='" + description + '\''
                + ", properties=" + properties
                + '}';
    }

}
