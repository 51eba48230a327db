/*
 * Shows styled text that can scroll across or up its parent with a linear translate animation.
 * setText stops any running scroll, resets position and styling, and starts a new transition. That
 * transition's finish handler reports the given play id to the listener passed at construction.
 * hide and any later setText cancel the running scroll first, so the listener fires only for a
 * scroll that ran to its end.
 */
package sk.dorvedor.slideshow.gui;

import javafx.animation.Interpolator;
import javafx.animation.TranslateTransition;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

import sk.dorvedor.slideshow.model.TextModel;
import sk.dorvedor.slideshow.utils.Consumer;

public class ScrollTextView extends Text {

    private final Consumer<Integer> onScrollDoneListener;

    private TranslateTransition transition;

    public ScrollTextView(Consumer<Integer> onScrollDoneListener) {
        this.onScrollDoneListener = onScrollDoneListener;
    }

    public void setText(TextModel textModel, int playId) {
        stopScroll();
        setTranslateX(0);
        setTranslateY(0);
        setTextAlignment(TextAlignment.CENTER);
        // Without an explicit font size, the size is taken from the parent's height, e.g. 135
        // gives 100, so the view must already have a parent.
        setFont(Font.font(textModel.getFontFamily(), textModel.getFontSize() != null ?
                textModel.getFontSize().intValue() : getParent().getLayoutBounds().getHeight() / 1.35));
        // Only the low 24 bits of the color are kept, so alpha is dropped, e.g. 0xFF102030 becomes
        // #102030.
        setFill(Color.web(String.format("#%06X", 0xFFFFFF & textModel.getTextColor())));
        setText(textModel.getText().toString());
        if (textModel.isHorizontalScroll()) {
            // The travel distance is text width plus parent width, e.g. 300 + 700 = 1000, so the
            // translation runs between 500 and -500, and isToRight picks which end is the start.
            int width = (int) (this.getLayoutBounds().getWidth() + getParent().getLayoutBounds().getWidth());
            transition = new TranslateTransition(calculateDuration(width, textModel.getScrollSpeed()), this);
            transition.setInterpolator(Interpolator.LINEAR);
            if (textModel.isToRight()) {
                transition.setFromX(-width / 2);
                transition.setToX(width / 2);
            } else {
                transition.setFromX(width / 2);
                transition.setToX(-width / 2);
            }
            transition.setOnFinished(e -> {
                transition = null;
                onScrollDoneListener.accept(playId);
            });
            transition.play();
        } else if (textModel.isVerticalScroll()) {
            setTextAlignment(TextAlignment.LEFT);
            // Vertical scrolling always runs upward, from half the combined height below to half
            // above, with the text left-aligned.
            int height = (int) (getLayoutBounds().getHeight() + getParent().getLayoutBounds().getHeight());
            transition = new TranslateTransition(calculateDuration(height, textModel.getScrollSpeed()), this);
            transition.setInterpolator(Interpolator.LINEAR);
            transition.setFromY(height / 2);
            transition.setToY(-height / 2);
            transition.setOnFinished(e -> {
                transition = null;
                onScrollDoneListener.accept(playId);
            });
            transition.play();
        }
    }

    public void hide() {
        stopScroll();
        this.setVisible(false);
    }

    private void stopScroll() {
        if (transition != null) {
            transition.stop();
            transition = null;
        }
    }

    private Duration calculateDuration(int distance, int scrollSpeed) {
        // Integer division truncates before scaling, e.g. a distance of 1000 at speed 3 gives 333
        // * 20 = 6660 ms, and a speed of 0 throws ArithmeticException.
        return Duration.millis(distance / scrollSpeed * 20);
    }

}
