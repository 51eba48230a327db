/*
 * Turns mouse drags on the layout into drawer slides. A press near a screen edge, or on an open
 * drawer, records where the gesture started. Drags then move that drawer's translateX within its
 * width, and the release asks the controller to open or close it. The three event filters share
 * startX and the two recorded drawer offsets. A null startX means the current gesture is ignored,
 * so drag and release do nothing until the next qualifying press. Filters run before the
 * children's handlers, so gestures are seen even over other controls.
 */
package sk.dorvedor.slideshow.userinput;

import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/**
 * Detects swipe inputs (from left and right).
 * 
 */
public class SwipeHelper {
    
    /**
     * Tolerance for treating a translateX as zero, which is the position of a fully shown drawer.
     */
    public static final double EPS = 0.1;
    
    /**
     * X of the press that started the tracked gesture, or null when no gesture is being tracked.
     */
    private Double startX;
    /**
     * Drawer offsets captured at press time, so a drag on a closed drawer is applied relative to
     * where that drawer was.
     */
    private double leftDrawerStartX;
    private double rightDrawerStartX;

    public SwipeHelper(Pane layout, Region leftDrawer, Region rightDrawer, MainController controller) {
        layout.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            // Ignore clicks on sliders
            if (e.getTarget() instanceof StackPane && (
                    ((StackPane)e.getTarget()).getStyleClass().contains("track") ||
                    ((StackPane)e.getTarget()).getStyleClass().contains("thumb"))) {
                // A press on a slider's track or thumb leaves startX untouched. It is null after
                // any earlier release, so a slider drag never moves a drawer.
                return;
            }
            // Left Drawer is already opened or mouse is on the left edge / right Drawer is already opened or mouse is on the right edge
            if (Math.abs(leftDrawer.getTranslateX()) < EPS && e.getX() < leftDrawer.getWidth() + 30
                    || (Math.abs(rightDrawer.getTranslateX()) < EPS && e.getX() > layout.getWidth() - rightDrawer.getWidth() - 30)
                    || e.getX() < 30 || e.getX() > layout.getWidth() - 30) {
                // Uses 30-pixel bands. In an 800-wide layout, a press at x 775 qualifies through
                // the right edge band, which begins above 770.
                startX = e.getX();
                leftDrawerStartX = leftDrawer.getTranslateX();
                rightDrawerStartX = rightDrawer.getTranslateX();
            } else {
                startX = null;
            }
        });
        layout.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> {
            if (startX == null) {
                return;
            }
            // A positive deltaX means the pointer moved right from the press point.
            double deltaX = e.getX() - startX;
            // Left Drawer is already opened
            if (Math.abs(leftDrawerStartX) < EPS && startX < leftDrawer.getWidth() + 30) {
                // Open left drawer. Dragging left slides it off-screen, clamped to -width..0. With
                // width 300, a delta of -120 gives -120, a delta of -500 gives -300, and a
                // rightward drag stays at 0.
                leftDrawer.setTranslateX(Math.clamp(deltaX, -leftDrawer.getWidth(), 0));
                
            // Right Drawer is already opened
            } else if (Math.abs(rightDrawerStartX) < EPS && startX > layout.getWidth() - rightDrawer.getWidth() - 30) {
                // Open right drawer. A rightward drag pushes it off-screen, clamped to 0..width.
                rightDrawer.setTranslateX(Math.clamp(deltaX, 0, rightDrawer.getWidth()));
            
            // Left edge
            } else if (startX < 30 && Math.abs(leftDrawerStartX) > EPS) {
                // Closed left drawer pulled from the left edge. The offset starts from its
                // press-time value and follows the pointer, so -300 plus a delta of 100 gives
                // -200.
                leftDrawer.setTranslateX(Math.clamp(leftDrawerStartX + deltaX, -leftDrawer.getWidth(), 0));

            // Right edge
            } else if (startX > layout.getWidth() - 30 && Math.abs(rightDrawerStartX) > EPS) {
                // Mirror of the left-edge case, clamped so the drawer never moves past fully shown
                // at 0.
                rightDrawer.setTranslateX(Math.clamp(rightDrawerStartX + deltaX, 0, rightDrawer.getWidth()));
            }
        });
        layout.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
            if (startX == null) {
                return;
            }
            // Left Drawer animations
            if (startX < layout.getWidth() / 2) {
                // Snaps on the halfway point. With width 300, an offset of -160 closes the drawer
                // and -140 opens it.
                if (Math.abs(leftDrawer.getTranslateX()) > leftDrawer.getWidth() / 2) {
                    controller.closeLeftDrawer();
                } else {
                    controller.openLeftDrawer();
                }
            
            // Right Drawer animations
            } else {
                if (Math.abs(rightDrawer.getTranslateX()) > rightDrawer.getWidth() / 2) {
                    controller.closeRightDrawer();
                } else {
                    controller.openRightDrawer();
                }
            }
            // Prevent clicks after swipes using virtual event consume()
            if (Math.abs(startX - e.getX()) > leftDrawer.getWidth() / 2) {
                e.consume();
            }
            // Ends the gesture, so later drags without a new qualifying press are ignored.
            startX = null;
        });
    }
}
