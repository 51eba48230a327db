/*
 * Checks which points, given in panel percent, count as inside an ellipse with centre (50,50) and
 * radii 20 and 10.
 */
package sk.dorvedor.slideshow.gui.click;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Hit rule of the elliptic click zones, in percent of the panel: an ellipse around its centre.
 */
class ClickShapeTest {

    @Test
    void ellipseLiesAroundItsCentreWithItsTwoRadii() {
        ClickShape ellipse = new ClickEllipse(50, 50, 20, 10);
        assertTrue(ellipse.isInside(50, 50));
        assertTrue(ellipse.isInside(70, 50));
        assertTrue(ellipse.isInside(50, 40));
        // Checked as (10/20)² + (4/10)² = 0.25 + 0.16 = 0.41, which is at most 1, so the point is
        // inside. For (68,58) the sum is 0.81 + 0.64 = 1.45, so it is outside.
        assertTrue(ellipse.isInside(60, 54));
        assertFalse(ellipse.isInside(50, 61));
        assertFalse(ellipse.isInside(66, 57));
        // Inside the bounding box, outside the curve
        assertFalse(ellipse.isInside(68, 58));
    }
}
