/*
 * Builds an item's description text from its "descText" property by filling in the placeholders
 * for item name, full file name and short file name, and turning literal backslash-n pairs into
 * newlines.
 */
package sk.dorvedor.slideshow.gui.play;

import sk.dorvedor.slideshow.database.entity.Item;

/**
 * Resolves description text property.
 */
public class DescriptionTextResolver {

    public static final String TEMPLATE_ITEM_NAME = "{ItemName}";

    public static final String TEMPLATE_FILE_NAME = "{FileName}";

    public static final String TEMPLATE_FILE_NAME_SHORT = "{FileNameShort}";

    /**
     * Returns null when there is no item or no template; when fileName is null both file
     * placeholders stay in the text as written.
     */
    public static String resolveDescText(Item item, String fileName) {
        if (item == null) {
            return null;
        }
        String text = item.getProperties().get("descText");
        if (text == null || text.isEmpty()) {
            return null;
        }
        text = text.replace(TEMPLATE_ITEM_NAME, item.getDescription());
        if (fileName != null) {
            text = text.replace(TEMPLATE_FILE_NAME, fileName);
            // Short-name extraction runs only when its placeholder is present.
            if (text.contains(TEMPLATE_FILE_NAME_SHORT)) {
                text = processFileNameShort(text, fileName);
            }
        }
        return text.replace("\\n", "\n");
    }

    private static String processFileNameShort(String text, String fileName) {
        // Without extension, without directories
        int startIndex = fileName.lastIndexOf('/');
        // If the last dot lies before the file part, endIndex runs to the end: "photos/a.b/img"
        // gives "img", while "dir/photo.jpg" gives "photo".
        int endIndex = fileName.lastIndexOf('.');
        // Only '/' counts as a directory separator.
        if (startIndex < 0) {
            startIndex = 0;
        } else {
            startIndex++;
        }
        if (endIndex < startIndex) {
            endIndex = fileName.length();
        }
        return text.replace(TEMPLATE_FILE_NAME_SHORT, fileName.substring(startIndex, endIndex));
    }

}
