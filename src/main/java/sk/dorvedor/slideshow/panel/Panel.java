/*
 * Gives custom panels a common base: subclasses keep the fixed pixel size and override
 * getDrawable, getOutput or refresh. The defaults make a bare panel show nothing, because
 * getOutput returns getDrawable, which is null, and refresh does nothing. A panel that only draws
 * overrides getDrawable and inherits getOutput.
 */
package sk.dorvedor.slideshow.panel;

import javafx.scene.image.Image;

/**
 * Base of the custom panels (date and time, name day, RSS, weather) drawn for a playlist panel of
 * the given size in pixels.
 */
public abstract class Panel {

    protected final int width;
    protected final int height;

    protected Panel(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * @return content of the panel: an {@link Image}, a {@link sk.dorvedor.slideshow.model.TextModel}
     * or HTML text; by default the drawn image
     */
    public Object getOutput() {
        // Panels giving text or a model override this; drawing panels inherit it.
        return getDrawable();
    }

    /**
     * @return the panel drawn into an image, null for panels that don't draw one
     */
    public Image getDrawable() {
        return null;
    }

    /**
     * Moves the data of the panel on without showing it, for example to the next RSS message.
     * Does nothing by default.
     */
    public void refresh() {
        // Nothing
    }
}
