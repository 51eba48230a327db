/*
 * Tests whether a point lies inside an axis-aligned ellipse centred on (left, top); squared radii
 * are stored once so each test needs no multiplication by the radii, and points exactly on the
 * edge count as inside.
 */
package sk.dorvedor.slideshow.gui.click;

public class ClickEllipse implements ClickShape {

    private final float left;
    private final float top;
    private final float rx2;
    private final float ry2;

    public ClickEllipse(float left, float top, float rx, float ry) {
        this.left = left;
        this.top = top;
        this.rx2 = rx * rx;
        this.ry2 = ry * ry;
    }

    @Override
    public boolean isInside(float x, float y) {
        float x1 = (x-left);
        float y1 = (y-top);
        return x1*x1/rx2+y1*y1/ry2 <= 1;
    }

}
