package sk.dorvedor.slideshow.enums;

/**
 * Layout of an RSS zone. Items store the name in their rssDisplayType property.
 */
public enum RssPanelDisplayType {

    /**
     * One message at a time, on several lines.
     */
    LINES,
    /**
     * One message at a time, on a single line.
     */
    SINGLE_LINE,
    /**
     * All messages scrolling to the left.
     */
    MARQUEE,
    /**
     * All messages scrolling to the right.
     */
    MARQUEE_TO_RIGHT,
    /**
     * All messages scrolling upwards.
     */
    VERTICAL_SCROLL

}
