package sk.dorvedor.slideshow.gui.pane;

import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;

/**
 * JavaFX container which place its resizable children differently from "divs".
 * The position and size of the divs are computed as percentage of size of the
 * window.
 *
 */
public class PercentagePane extends Pane {

    /**
     * True if the pane is shown on main display
     */
    private boolean mainDisplay;

    /**
     * Display Id
     */
    private String displayId;

    public boolean isMainDisplay() {
        return mainDisplay;
    }

    public void setMainDisplay(final boolean mainDisplay) {
        this.mainDisplay = mainDisplay;
    }

    public String getDisplayId() {
        return displayId;
    }

    public void setDisplayId(final String displayId) {
        this.displayId = displayId;
    }

    @Override
    protected void layoutChildren() {
        final double width = getWidth();
        final double height = getHeight();

        for (final Node child : getChildren()) {
            if (child instanceof ResizablePane resizableNode) {
                // Percentages are of this pane's size, rounded to whole pixels. Example: 33.3 of
                // 1920 is 639.36, placed at 639.
                final int prefX = (int) Math.round(resizableNode.getXPercentage() * width / 100);
                final int prefY = (int) Math.round(resizableNode.getYPercentage() * height / 100);
                final int prefWidth = (int) Math.round(resizableNode.getWidthPercentage() * width / 100);
                final int prefHeight = (int) Math.round(resizableNode.getHeightPercentage() * height / 100);
                resizableNode.resizeRelocate(prefX, prefY, prefWidth, prefHeight);
                // Clips each region to its own bounds, so cropped images and sliding transitions
                // do not draw over neighbouring regions.
                resizableNode.setClip(new Rectangle(prefWidth, prefHeight));
            } else {
                // Any other child covers the whole pane.
                child.resizeRelocate(0, 0, width, height);
            }
        }
    }

}
