/*
 * Mutable holder, filled through setters, for a file's description text, its color, position, size
 * and font.
 */
package sk.dorvedor.slideshow.model;

import sk.dorvedor.slideshow.enums.DescriptionTextPosition;

/**
 * How the description text is shown over a file: the text itself and its look.
 */
public class DescriptionTextConfig {

    private String descText;
    /** Text color as written in the item properties, or null for the default. */
    private String textColor;
    private DescriptionTextPosition position;
    /**
     * An int, so it is 0 until setTextSize is called.
     */
    private int textSize;
    /** Font family, or null for the default. */
    private String fontFamily;

    public String getDescText() {
        return descText;
    }

    public void setDescText(String descText) {
        this.descText = descText;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setPosition(DescriptionTextPosition position) {
        this.position = position;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }
}
