/*
 * Shows each new image in view1 while the previous image stays in view2, which is placed on top
 * and then animated away to reveal view1 underneath. The two views trade roles on every call, so
 * both keep changing between "current" and "outgoing". The type and length stored by setTransition
 * are read again each time an image is shown. When view1 is hidden, as on the first image or after
 * hide, the image appears at once with no animation, and a length of 0 also switches instantly.
 */
package sk.dorvedor.slideshow.gui.image;

import java.util.Random;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.RotateTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.Transition;
import javafx.animation.TranslateTransition;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

import sk.dorvedor.slideshow.enums.TransitionType;
import sk.dorvedor.slideshow.gui.pane.ResizablePane;

/**
 * Image view wrapper that uses two image views to display transition between
 * different images.
 *
 */
public class ImageViewWrapperImpl2 extends ImageViewWrapper {

    /**
     * Used only to pick a transition type when the configured type is RANDOM.
     */
    private static final Random RANDOM = new Random(System.nanoTime());

    /**
     * Two image views that are used for transition between images.
     */
    private ImageView view1;
    /**
     * view1 always holds the newest image and view2 the previous one; swapViews exchanges the
     * references, so neither field can be final.
     */
    private ImageView view2;

    /**
     * Transition type and length.
     */
    private TransitionType transitionType;
    /**
     * Milliseconds; 0, the default before setTransition is called, turns animation off in
     * prepareTransition.
     */
    private int transitionLength;

    /**
     * createTransition casts view1's parent to ResizablePane, and either view can become view1, so
     * both must sit in such a pane.
     */
    public ImageViewWrapperImpl2(final ImageView view1, final ImageView view2) {
        this.view1 = view1;
        this.view2 = view2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void hide() {
        // With view1 hidden, the next showWithTransition takes the plain show path.
        view1.setVisible(false);
        view2.setVisible(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showWithTransition(final Image image) {
        // There is no visible previous image to animate away, so the image is simply shown.
        if (!view1.isVisible()) {
            show(image);
            return;
        }
        // After the swap the outgoing image is in view2, which is brought to front, so the new
        // image loads behind it.
        swapViews();
        showInternal(image, view1);
        view1.setVisible(true);

        // Every transition animates only view2; when it finishes, view2 stays visible but faded,
        // moved or shrunk until it is reused.
        final Transition transition = prepareTransition();
        if (transition != null) {
            transition.play();
        } else {
            // Without animation the outgoing view must be hidden, or it would keep covering the
            // new image.
            view2.setVisible(false);
        }
    }

    /**
     * Sets type and length of image view transition
     *
     * @param transitionType Transition type
     * @param transitionLength Length of transition in milliseconds
     */
    public void setTransition(final TransitionType transitionType, final int transitionLength) {
        this.transitionType = transitionType;
        this.transitionLength = transitionLength;
    }

    /**
     * Shows given image in first image view without any transition
     *
     * @param image Image that should be shown
     */
    private void show(final Image image) {
        showInternal(image, view1);
        view1.setVisible(true);
        // Keeps a stale image in view2 from covering view1.
        view2.setVisible(false);
    }

    /**
     * Loads image into given image viewer and applies default transformations
     *
     * @param image Image to load
     * @param view Image view to show image in
     */
    private void showInternal(final Image image, final ImageView view) {
        // A view being reused still has the end values of its last animation, such as opacity 0
        // after a crossfade or translateX equal to the pane width after TO_RIGHT, so every
        // property is reset first.
        view.setOpacity(1);
        view.setScaleX(1);
        view.setScaleY(1);
        view.setRotate(0);
        view.setTranslateX(0);
        view.setTranslateY(0);
        view.setImage(image);
        // On a ResizableImageView the arguments are ignored and the fit is recomputed for the new
        // image from the scale setting.
        view.resize(0, 0);
    }

    /**
     * Swaps ImageViews and brings the previously shown view to front.
     */
    private void swapViews() {
        final ImageView temp = view1;
        view1 = view2;
        view2 = temp;
        // Moves the outgoing view above the incoming one in the parent's child order.
        view2.toFront();
    }

    /**
     * Creates animation if transition length is set.
     *
     * @return Animation to play. Null if no animation should be played.
     */
    private Transition prepareTransition() {
        if (transitionLength != 0) {
            return createTransition();
        }
        return null;
    }

    /**
     * Creates image view transition
     *
     * @return Created transition
     */
    private Transition createTransition() {
        TransitionType tempAnimationType = transitionType;
        if (transitionType == TransitionType.RANDOM) {
            // A type is drawn uniformly for this one transition; the stored type stays RANDOM, so
            // the next image draws again.
            tempAnimationType = TransitionType.WITHOUT_RANDOM_NONE[RANDOM.nextInt(TransitionType.WITHOUT_RANDOM_NONE.length)];
        }

        // The pane size sets the slide distance so view2 leaves the pane completely: in a
        // 1920-wide pane, TO_RIGHT moves translateX from 0 to 1920.
        final ResizablePane parent = (ResizablePane) view1.getParent();
        final int width = (int) parent.getWidth();
        final int height = (int) parent.getHeight();
        final Duration duration = Duration.millis(transitionLength);

        switch (tempAnimationType) {
            case CROSSFADE_TRUE:
            case CROSSFADE: {
                final FadeTransition fadeTransition = new FadeTransition(duration, view2);
                fadeTransition.setFromValue(1);
                fadeTransition.setToValue(0);
                return fadeTransition;
            }
            case TO_RIGHT: {
                final TranslateTransition toRightTransition = new TranslateTransition(duration, view2);
                toRightTransition.setFromX(0);
                toRightTransition.setToX(width);
                return toRightTransition;
            }
            case TO_LEFT: {
                final TranslateTransition toLeftTransition = new TranslateTransition(duration, view2);
                toLeftTransition.setFromX(0);
                toLeftTransition.setToX(-width);
                return toLeftTransition;
            }
            case TO_TOP: {
                final TranslateTransition toTopTransition = new TranslateTransition(duration, view2);
                toTopTransition.setFromY(0);
                toTopTransition.setToY(-height);
                return toTopTransition;
            }
            case TO_BOTTOM: {
                final TranslateTransition toBottomTransition = new TranslateTransition(duration, view2);
                toBottomTransition.setFromY(0);
                toBottomTransition.setToY(height);
                return toBottomTransition;
            }
            case SHRINK: {
                final ScaleTransition scaleTransition = new ScaleTransition(duration, view2);
                scaleTransition.setFromX(1);
                scaleTransition.setFromY(1);
                scaleTransition.setToX(0);
                scaleTransition.setToY(0);
                return scaleTransition;
            }
            case ROTATE_SHRINK: {
                // These child animations get no node; the ParallelTransition built with view2
                // applies them to view2 at the same time.
                final RotateTransition rotateTransition = new RotateTransition(duration);
                rotateTransition.setFromAngle(0);
                rotateTransition.setToAngle(360);
                final ScaleTransition scaleTransition = new ScaleTransition(duration);
                scaleTransition.setFromX(1);
                scaleTransition.setFromY(1);
                scaleTransition.setToX(0);
                scaleTransition.setToY(0);
                return new ParallelTransition(view2, rotateTransition, scaleTransition);
            }
            case ENLARGE_CROSSFADE: {
                final FadeTransition fadeTransition = new FadeTransition(duration);
                fadeTransition.setFromValue(1);
                fadeTransition.setToValue(0);
                final ScaleTransition scaleTransition = new ScaleTransition(duration);
                scaleTransition.setFromX(1);
                scaleTransition.setFromY(1);
                scaleTransition.setToX(2);
                scaleTransition.setToY(2);
                return new ParallelTransition(view2, fadeTransition, scaleTransition);
            }
            // Any type not listed yields null, so view2 is hidden at once, just as with zero
            // length.
            default:
                return null;
        }
    }

}
