/*
 * Lists the playlist item types, each with the integer id stored in the database and an HTML icon
 * for the web administration. Lookup goes by id and not by ordinal, so reordering the constants
 * does not change stored values. Adding a type needs a new, unused id.
 */
package sk.dorvedor.slideshow.enums;

/**
 * Type of item (content source) in a playlist. The id is stored in the integer type column of the
 * item table, so ids must never change. The constant order and names match ItemTypeType of the
 * configuration XML.
 */
public enum ItemType {

    /**
     * Single file.
     */
    IMAGE(0, "&#128444;"),
    /**
     * Stream URL.
     */
    STREAM(1, "&#128225;"),
    /**
     * Files matching a pattern, in random order.
     */
    RANDOM(2, "&#128256;"),
    /**
     * Files matching a pattern, in alphabetical order.
     */
    ALPHABETICALLY(3, "&#128292;"),
    /**
     * The icons are HTML numeric character references, which the browser renders as characters.
     */
    DATE_TIME(4, "&#128339;"),
    WEATHER(5, "&#9925;"),
    RSS(6, "&#128240;"),
    TEXT(7, "&#128221;"),
    /**
     * Blank slot.
     */
    NOTHING(8, "&#11035;"),
    NAME_DAY(9, "&#128197;"),
    VIDEO_INPUT(10, "&#127909;"),
    YOUTUBE(11, "&#9654;"),
    WIDGET(12, "&#129513;");

    /**
     * Value stored in the database.
     */
    private final int id;

    /**
     * HTML icon shown before the type name in the web administration.
     */
    private final String icon;

    ItemType(final int id, final String icon) {
        this.id = id;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * Returns the type stored in the database under the given id.
     *
     * @param id stored id
     * @return item type
     * @throws IllegalArgumentException if no type has this id
     */
    public static ItemType getType(final int id) {
        // A linear search over the constants. An id with no match, such as 13 or -1, throws
        // instead of returning null.
        for (ItemType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown item type id " + id);
    }

}
