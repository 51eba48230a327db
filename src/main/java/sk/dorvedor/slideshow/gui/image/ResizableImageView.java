/*
 * An image view that reports itself as resizable and sizes its image to the inner area of its
 * parent ResizablePane. The image scale type from the user settings decides how that area is
 * filled, and the layout's resize arguments are ignored. The parent must be a ResizablePane, or
 * the casts fail.
 */
package sk.dorvedor.slideshow.gui.image;

import javafx.scene.image.ImageView;

import sk.dorvedor.slideshow.enums.ScaleType;
import sk.dorvedor.slideshow.gui.pane.ResizablePane;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Resizable image view that is aware of size of its parent resizable pane and
 * handles scale type specified in the settings
 *
 */
public class ResizableImageView extends ImageView {

    @Override
    public boolean isResizable() {
        return true;
    }

    @Override
    public double maxWidth(final double ignore) {
        // A negative inner size is clamped to 0.
        return Math.max(((ResizablePane) getParent()).getInnerWidth(), 0);
    }

    @Override
    public double maxHeight(final double ignore) {
        return Math.max(((ResizablePane) getParent()).getInnerHeight(), 0);
    }

    @Override
    public void resize(final double ignore1, final double ignore2) {
        // The setting is read on every resize, so a change takes effect on the next layout.
        switch (UserSettings.IMAGE_SCALE_TYPE.getEnum(ScaleType.class)) {
            case CENTER: {
                setPreserveRatio(true);
                // A fit of 0 leaves the image at its natural size.
                setFitWidth(0);
                setFitHeight(0);
                break;
            }
            case FIT_CENTER: {
                setPreserveRatio(true);
                setFitWidth(maxWidth(0));
                setFitHeight(maxHeight(0));
                break;
            }
            case CENTER_CROP: {
                setPreserveRatio(true);
                // Compares aspect ratios so the image covers the area. For example, a 4:3 image
                // (1.33) in a 1920x1080 area (1.78) gets width 1920 and height 1440, which
                // overflows vertically. With no image, the else branch is taken.
                if (getImage() != null && getImage().getWidth() / getImage().getHeight() < maxWidth(0) / maxHeight(0)) {
                    setFitWidth(maxWidth(0));
                    setFitHeight(0);
                } else {
                    setFitWidth(0);
                    setFitHeight(maxHeight(0));
                }
                break;
            }
            case FIT_XY: {
                // Fits both dimensions independently, so the image is stretched.
                setPreserveRatio(false);
                setFitWidth(maxWidth(0));
                setFitHeight(maxHeight(0));
            }
        }
    }

}
