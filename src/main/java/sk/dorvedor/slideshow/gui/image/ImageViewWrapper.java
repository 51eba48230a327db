package sk.dorvedor.slideshow.gui.image;

import javafx.scene.image.Image;

/**
 * Image view implementation with support for different transition types.
 *
 */
public abstract class ImageViewWrapper {

    /**
     * Hides all images
     */
    public abstract void hide();

    /**
     * Shows image with transition
     *
     * @param image Image that should be shown
     */
    public abstract void showWithTransition(Image image);

}
