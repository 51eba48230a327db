package sk.dorvedor.slideshow.gui.click;

/**
 * Click zone on an item. Coordinates are percentages of the panel size.
 */
public interface ClickShape {

    /**
     * @param x horizontal position of the click in percent of the panel width
     * @param y vertical position of the click in percent of the panel height
     * @return true if the point lies in this zone
     */
    boolean isInside(float x, float y);

}
