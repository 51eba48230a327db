package sk.dorvedor.slideshow.gui.image;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Image view wrapper that uses one image view to display all images.
 *
 */
public class ImageViewWrapperImpl1 extends ImageViewWrapper {

    private final ImageView view1;

    public ImageViewWrapperImpl1(final ImageView imageView) {
        this.view1 = imageView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void hide() {
        view1.setVisible(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showWithTransition(final Image image) {
        view1.setImage(image);
        // ResizableImageView ignores these sizes and recomputes the fit from the image and parent,
        // so the image must be set first.
        view1.resize(0, 0);
        view1.setVisible(true);
    }

}
