/*
 * Holds a panel's placement as four percentages of its parent and lays out its children inside the
 * area left after the insets. layoutChildren stretches every resizable child to that inner size.
 * It then centres each child, resizable or not, by its layout bounds, with the inner size clamped
 * at zero.
 */
package sk.dorvedor.slideshow.gui.pane;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.Pane;

/**
 * Pane of one playlist panel. Its position and size are percentages of the parent
 * {@link PercentagePane}; its children (image, video, web and text views) are sized to the inner
 * area, that is the pane without its border, and centred in it.
 *
 */
public class ResizablePane extends Pane {

    /**
     * All four percentages start at 0 until setPosition or a setter changes them.
     */
    private double xPercentage;
    private double yPercentage;
    private double widthPercentage;
    private double heightPercentage;

    /**
     * Sets position and size in percent of the parent, for example 0, 0, 100, 100 for the whole
     * screen. The parent places the pane on its next layout pass.
     */
    public void setPosition(double xPercentage, double yPercentage, double widthPercentage, double heightPercentage) {
        this.xPercentage = xPercentage;
        this.yPercentage = yPercentage;
        this.widthPercentage = widthPercentage;
        this.heightPercentage = heightPercentage;
    }

    public double getXPercentage() {
        return xPercentage;
    }

    public void setXPercentage(double xPercentage) {
        this.xPercentage = xPercentage;
    }

    public double getYPercentage() {
        return yPercentage;
    }

    public void setYPercentage(double yPercentage) {
        this.yPercentage = yPercentage;
    }

    /**
     * Width and height percentages have no setters of their own and change only through
     * setPosition.
     */
    public double getWidthPercentage() {
        return widthPercentage;
    }

    public double getHeightPercentage() {
        return heightPercentage;
    }

    /**
     * Width without the border and padding; negative while the pane is smaller than its border.
     */
    public double getInnerWidth() {
        Insets insets = getInsets();
        return getWidth() - insets.getLeft() - insets.getRight();
    }

    /**
     * Height without the border and padding; negative while the pane is smaller than its border.
     */
    public double getInnerHeight() {
        Insets insets = getInsets();
        return getHeight() - insets.getTop() - insets.getBottom();
    }

    @Override
    protected void layoutChildren() {
        Insets insets = getInsets();
        // Clamping keeps resize from getting a negative size. For example, a pane 10 wide with
        // 8-pixel insets on each side has an inner width of -6, which becomes 0.
        double innerWidth = Math.max(getInnerWidth(), 0);
        double innerHeight = Math.max(getInnerHeight(), 0);
        for (Node child : getManagedChildren()) {
            // Resizable views take the inner size (the image views compute their fit from it
            // themselves); other nodes, such as text, keep their own size.
            if (child.isResizable()) {
                child.resize(innerWidth, innerHeight);
            }
            // Centred in the inner area; a child larger than the area (a cropped image) overflows
            // equally on both sides and is clipped by the parent.
            Bounds bounds = child.getLayoutBounds();
            // For example, with left and top insets of 5, an inner area of 100 by 50 and a child
            // of 120 by 40, the child goes to x = 5 + (100 - 120) / 2 = -5 and y = 5 + (50 - 40) /
            // 2 = 10.
            child.relocate(insets.getLeft() + (innerWidth - bounds.getWidth()) / 2,
                    insets.getTop() + (innerHeight - bounds.getHeight()) / 2);
        }
    }

}
