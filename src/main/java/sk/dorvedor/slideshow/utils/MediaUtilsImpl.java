/*
 * Reads media metadata into Gson objects and builds JPEG thumbnails for images and PDF pages. It
 * also draws text that is shrunk until it fits a rectangle. Image sizes come from an ImageIO
 * reader, and video duration and size come from a vlcj media parse. Thumbnail requests are routed
 * by file extension against the FileConstants sets, and thumbnail files are resolved under
 * FileConstants.CONTENT_PATH. Text drawing pads the caller's rectangle in place, lowers the font
 * size step by step with adjustFontSize, and then draws the text centred.
 */
package sk.dorvedor.slideshow.utils;

import com.google.gson.JsonObject;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import sk.dorvedor.slideshow.FileConstants;

import uk.co.caprica.vlcj.factory.MediaPlayerFactory;
import uk.co.caprica.vlcj.media.MediaParsedStatus;

public class MediaUtilsImpl extends MediaUtils {

    /**
     * Created once when the class loads and shared by every getVideoMetadata call. Each call makes
     * its own media object from it and releases that object.
     */
    private static final MediaPlayerFactory mediaPlayerFactory = new MediaPlayerFactory("--no-video", "--no-audio");

    @Override
    public void getImageDimensions(File target, JsonObject json) {
        // If no stream can be created or no reader matches, json is left unchanged. If an
        // IOException occurs, width and height are both written as 0.
        try (ImageInputStream in = ImageIO.createImageInputStream(target)) {
            if (in == null) {
                return;
            }
            final Iterator<ImageReader> readersIt = ImageIO.getImageReaders(in);
            if (!readersIt.hasNext()) {
                return;
            }
            final ImageReader reader = readersIt.next();
            try {
                // The reader asks only for the width and height of image index 0, so for
                // multi-image formats the first frame decides. Disposing the reader in finally
                // frees it even when reading the size throws.
                reader.setInput(in, true, true);
                final int width = reader.getWidth(0);
                final int height = reader.getHeight(0);
                json.addProperty("width", width);
                json.addProperty("height", height);
            } finally {
                reader.dispose();
            }
        } catch (IOException ignore) {
            json.addProperty("width", 0);
            json.addProperty("height", 0);
        }
    }

    @Override
    public void getVideoMetadata(File target, JsonObject json) {
        var media = mediaPlayerFactory.media().newMedia(target.getAbsolutePath());
        try {
            // The parse is given a 900 ms timeout and runs asynchronously. The loop below polls
            // its status up to 100 times with 10 ms sleeps, which is about one second. After that,
            // info is read whatever the status is.
            media.parsing().parse(900);
            for (int i = 0; i < 100; ++i) {
                var status = media.parsing().status();
                if (status == MediaParsedStatus.DONE || status == MediaParsedStatus.FAILED || status == MediaParsedStatus.TIMEOUT) {
                    break;
                }
                Thread.sleep(10);
            }
            // vlcj reports the duration in milliseconds, so 65000 becomes 65.0 seconds.
            float duration = media.info().duration() / 1000.0f;
            json.addProperty("duration", duration);

            var videoTracks = media.info().videoTracks();
            if (!videoTracks.isEmpty()) {
                var videoTrack = videoTracks.getFirst();
                json.addProperty("dim", videoTrack.width() + "x" + videoTrack.height());
                // Gives kilobits per second from the file size. For example, 10,000,000 bytes
                // gives 80,000 kbit; over a 20.0 s duration that is 4000. Only the first video
                // track supplies "dim".
                json.addProperty("bitrate", (int)(target.length() * 8L / 1000L / duration));
            } else {
                json.addProperty("width", 0);
                json.addProperty("height", 0);
                json.addProperty("bitrate", 0);
            }
        } catch (Exception e) {
            // metadata stays incomplete when parsing fails
        } finally {
            // Releasing in finally frees the native media whether parsing succeeded or not.
            media.release();
        }
    }

    @Override
    public InputStream createThumb(String fileName, int height) throws IOException {
        final String extension = FileUtils2.getExtension(fileName);
        if (FileConstants.VIDEO_EXTENSIONS.contains(extension)) {
            return getVideoThumb(fileName, height);
        } else if (FileConstants.IMAGE_EXTENSIONS.contains(extension)) {
            return getImageThumb(fileName, height);
        } else if (FileConstants.PDF_EXTENSIONS.contains(extension)) {
            return getPdfThumb(fileName, height);
        } else {
            // Unknown extensions give an empty stream rather than an error.
            return new ByteArrayInputStream(new byte[0]);
        }
    }

    private InputStream getVideoThumb(String fileName, int height) {
        // video thumbnails are not generated
        return new ByteArrayInputStream(new byte[0]);
    }

    private static InputStream getImageThumb(String fileName, int height) throws IOException {
        final BufferedImage originalImage = ImageIO.read(new File(FileConstants.CONTENT_PATH + fileName));
        // Keeps the aspect ratio using integer arithmetic. For example, 1920x1080 at height 200
        // gives 384000/1080 = 355.
        final int width = originalImage.getWidth() * height / originalImage.getHeight();

        // TYPE_INT_RGB has no alpha channel, which suits the JPEG writer used below.
        final BufferedImage resizedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = resizedImage.createGraphics();
        graphics.drawImage(originalImage, 0, 0, width, height, null);
        graphics.dispose();

        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(resizedImage, "jpg", output);
        return new ByteArrayInputStream(output.toByteArray());
    }

    private InputStream getPdfThumb(String fileName, int height) throws IOException {
        try (final PDDocument document = Loader.loadPDF(new File(FileConstants.CONTENT_PATH + fileName))) {
            final PDFRenderer pdfRenderer = new PDFRenderer(document);
            final float originalHeight = document.getPage(0).getMediaBox().getHeight();
            // PDFBox scales relative to page units. For a 792-unit-high first page and height 200,
            // the scale is about 0.2525, so the rendered page is about 200 pixels tall.
            BufferedImage image = pdfRenderer.renderImage(0, height / originalHeight);

            var output = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", output);
            return new ByteArrayInputStream(output.toByteArray());
        }
    }

    /**
     * Changes the passed rectangle through addPaddingToRectangle, so callers that reuse it will
     * see it shrink on every call. The loop stops once the text is smaller than the padded box or
     * the size has reached 1. From then on the text is drawn even if it overflows.
     */
    public static void drawTextInRectangle(final Graphics2D graphics, final String text, Font font, final Rectangle rectangle) {
        addPaddingToRectangle(rectangle);
        float fontSize = font.getSize2D();

        while (true) {
            Font resizedFont = font.deriveFont(fontSize);
            graphics.setFont(resizedFont);
            FontMetrics metrics = graphics.getFontMetrics(resizedFont);
            Rectangle2D bounds = metrics.getStringBounds(text, graphics);
            int width = (int) bounds.getWidth();
            int height = (int) bounds.getHeight();

            if (((width >= rectangle.width) || (height >= rectangle.height)) && (fontSize > 1)) {
                fontSize = adjustFontSize(rectangle, width, height, fontSize);
            } else {
                int x = rectangle.x + (rectangle.width - (int) bounds.getWidth()) / 2;
                // drawString positions text by its baseline, so the ascent is added to the
                // vertically centred top edge.
                int y = rectangle.y + (rectangle.height - (int) bounds.getHeight())
                        / 2 + metrics.getAscent();
                graphics.drawString(text, x, y);
                break;
            }
        }
    }

    /**
     * Trims 1/32 from each side. For example, a width of 320 moves x by 10 and becomes 300.
     */
    private static void addPaddingToRectangle(Rectangle rectangle) {
        rectangle.x += rectangle.width / 32;
        rectangle.width -= rectangle.width / 16;
        rectangle.y += rectangle.height / 32;
        rectangle.height -= rectangle.height / 16;
    }

    /**
     * The larger the overflow, the bigger the step, but each tier applies only above a minimum
     * font size; otherwise the size drops by 1. For example, width 130 in a 100-wide box at size
     * 40 exceeds 122 and 40 > 15, so the new size is about 33.3.
     */
    private static float adjustFontSize(Rectangle rectangle, int width, int height, float fontSize) {
        if (((width > rectangle.width * 1.22f) || (height > rectangle.height * 1.22f)) && (fontSize > 15)) {
            fontSize /= 1.2f;
        } else if (((width > rectangle.width * 1.11f) || (height > rectangle.height * 1.11f)) && (fontSize > 11)) {
            fontSize /= 1.1f;
        } else if (((width > rectangle.width * 1.06f) || (height > rectangle.height * 1.06f)) && (fontSize > 22)) {
            fontSize /= 1.05f;
        } else {
            fontSize -= 1;
        }
        return fontSize;
    }

}
