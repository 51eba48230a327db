/*
 * Stand-in for org.glavo.webp.javafx.WebPFXImage (org.glavo:webp, not served by the registry), with
 * only the members the player calls: a JavaFX image made from a decoded WebPImage.
 */
package org.glavo.webp.javafx;

import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;

import org.glavo.webp.WebPImage;

/**
 * JavaFX image holding the pixels of a decoded {@link WebPImage}.
 */
public class WebPFXImage extends WritableImage {

    public WebPFXImage(WebPImage image) {
        super(image.getWidth(), image.getHeight());
        getPixelWriter().setPixels(0, 0, image.getWidth(), image.getHeight(), PixelFormat.getIntArgbInstance(),
                image.getArgb(), 0, image.getWidth());
    }
}
