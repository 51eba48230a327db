package sk.dorvedor.slideshow.gui.click;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Hit rules of the click zones, in percent of the panel: a rectangle from its top-left corner with its edges inside,
 * an ellipse around its centre.
 */
class ClickShapeTest {

    @Test
    void rectangleSpansItsSizeFromTheCornerEdgesIncluded() {
        ClickShape rectangle = new ClickRectangle(10, 20, 30, 40);
        assertTrue(rectangle.isInside(10, 20));
        assertTrue(rectangle.isInside(40, 60));
        assertTrue(rectangle.isInside(25, 40));
        assertFalse(rectangle.isInside(9.9f, 40));
        assertFalse(rectangle.isInside(40.1f, 40));
        assertFalse(rectangle.isInside(25, 19.9f));
        assertFalse(rectangle.isInside(25, 60.1f));
    }

    @Test
    void ellipseLiesAroundItsCentreWithItsTwoRadii() {
        ClickShape ellipse = new ClickEllipse(50, 50, 20, 10);
        assertTrue(ellipse.isInside(50, 50));
        assertTrue(ellipse.isInside(70, 50));
        assertTrue(ellipse.isInside(50, 40));
        assertTrue(ellipse.isInside(60, 54));
        assertFalse(ellipse.isInside(50, 61));
        assertFalse(ellipse.isInside(66, 57));
        // Inside the bounding box, outside the curve
        assertFalse(ellipse.isInside(68, 58));
    }
}
