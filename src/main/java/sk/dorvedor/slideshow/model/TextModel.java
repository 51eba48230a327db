/*
 * Holds the text to show and its style. Everything is fixed at construction except verticalScroll
 * and toRight, which are set afterwards and start as false. With both false, the text does not
 * scroll vertically and a horizontal scroll goes to the left.
 */
package sk.dorvedor.slideshow.model;

/**
 * Text to show in a text view: static, scrolling horizontally (marquee) or scrolling vertically.
 */
public class TextModel {

    private final CharSequence text;
    private final boolean horizontalScroll;
    /**
     * Not a constructor argument; false until setVerticalScroll is called.
     */
    private boolean verticalScroll;
    /** Scroll direction of a horizontal scroll; false scrolls to the left. */
    private boolean toRight;
    /** Scroll speed, higher is faster; not used for static text. */
    private final int scrollSpeed;
    /** Text color as ARGB. */
    private final int textColor;
    private final String fontFamily;
    /** Font size, or null to fit the size to the view. */
    private final Integer fontSize;

    public TextModel(CharSequence text, int lines, boolean horizontalScroll, int scrollSpeed, int textColor,
                     String fontFamily, Integer fontSize) {
        this.text = text;
        this.horizontalScroll = horizontalScroll;
        this.scrollSpeed = scrollSpeed;
        this.textColor = textColor;
        this.fontFamily = fontFamily;
        this.fontSize = fontSize;
    }

    public CharSequence getText() {
        return text;
    }

    public boolean isHorizontalScroll() {
        return horizontalScroll;
    }

    public boolean isVerticalScroll() {
        return verticalScroll;
    }

    public void setVerticalScroll(boolean verticalScroll) {
        this.verticalScroll = verticalScroll;
    }

    public boolean isToRight() {
        return toRight;
    }

    public void setToRight(boolean toRight) {
        this.toRight = toRight;
    }

    public int getScrollSpeed() {
        return scrollSpeed;
    }

    public int getTextColor() {
        return textColor;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public Integer getFontSize() {
        return fontSize;
    }
}
