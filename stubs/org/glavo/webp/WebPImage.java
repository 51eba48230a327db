/*
 * Stand-in for org.glavo.webp.WebPImage (org.glavo:webp, not served by the registry), with only the
 * members the player calls. Decoding is handed on to the WebP plugin of Java ImageIO that
 * com.twelvemonkeys.imageio:imageio-webp (pure Java, lossy and lossless WebP) registers.
 */
package org.glavo.webp;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.ServiceLoader;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * A decoded WebP image: its size and its pixels in ARGB order.
 */
public final class WebPImage {

    private final int width;
    private final int height;
    private final int[] argb;

    private WebPImage(int width, int height, int[] argb) {
        this.width = width;
        this.height = height;
        this.argb = argb;
    }

    /**
     * Decodes the first frame of a WebP image.
     *
     * @param input WebP data, not closed here
     * @return the decoded image
     * @throws IOException if the data can't be read or is not a WebP image
     */
    public static WebPImage read(InputStream input) throws IOException {
        ImageReader reader = getReader();
        try (ImageInputStream imageInput = ImageIO.createImageInputStream(input)) {
            reader.setInput(imageInput, true, true);
            BufferedImage image = reader.read(0);
            int width = image.getWidth();
            int height = image.getHeight();
            int[] argb = image.getRGB(0, 0, width, height, null, 0, width);
            return new WebPImage(width, height, argb);
        } finally {
            reader.dispose();
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * @return pixels row by row, each as 0xAARRGGBB
     */
    public int[] getArgb() {
        return argb;
    }

    private static ImageReader getReader() throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("webp");
        if (!readers.hasNext()) {
            // ImageIO looks for plugins with the context class loader of the thread that used it
            // first, which may not see the plugin; it is registered from this class's loader then.
            for (ImageReaderSpi spi : ServiceLoader.load(ImageReaderSpi.class, WebPImage.class.getClassLoader())) {
                IIORegistry.getDefaultInstance().registerServiceProvider(spi);
            }
            readers = ImageIO.getImageReadersByFormatName("webp");
        }
        if (!readers.hasNext()) {
            throw new IOException("Can't decode WebP, no WebP reader is installed (com.twelvemonkeys.imageio:imageio-webp)");
        }
        return readers.next();
    }
}
