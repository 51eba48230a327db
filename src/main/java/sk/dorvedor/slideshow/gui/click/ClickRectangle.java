/*
 * Tests whether a click point, given in panel percentages, falls inside an axis-aligned rectangle;
 * points on the edges count as inside.
 */
package sk.dorvedor.slideshow.gui.click;

/**
 * Hit-testing rectangle given by its top-left corner (left, top) and its size. Points on the edges
 * are inside.
 */
public class ClickRectangle implements ClickShape {

    private final float left;
    private final float top;
    private final float right;
    private final float bottom;

    public ClickRectangle(float left, float top, float width, float height) {
        this.left = left;
        this.top = top;
        // Right and bottom are computed once, so each hit test is four comparisons. A negative
        // width or height leaves no point inside.
        this.right = left + width;
        this.bottom = top + height;
    }

    @Override
    public boolean isInside(float x, float y) {
        // For example, 'R,10,20,30,40' covers x from 10 to 40 and y from 20 to 60.
        return x >= left && x <= right && y >= top && y <= bottom;
    }

}
