package sk.dorvedor.slideshow.utils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;
import javafx.stage.Window;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.gui.pane.PercentagePane;

/**
 * Takes screenshots of the player windows.
 */
public class ScreenshotUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ScreenshotUtils.class);

    private static final float QUALITY = 0.9f;
    private static final float COMPRESSED_QUALITY = 0.5f;

    /**
     * Takes a JPEG screenshot of the window shown on the display.
     *
     * @param displayId  id of the display (see {@link DisplayInfoDto#getDisplayId()}), null for the main display
     * @param compressed true for a smaller picture of lower quality
     * @return JPEG data, or null if there is no such window or the screenshot fails
     */
    public static InputStream getScreenshot(Integer displayId, boolean compressed) {
        try {
            WritableImage snapshot;
            if (Platform.isFxApplicationThread()) {
                snapshot = takeSnapshot(displayId);
            } else {
                FutureTask<WritableImage> task = new FutureTask<>(() -> takeSnapshot(displayId));
                Platform.runLater(task);
                snapshot = task.get(10, TimeUnit.SECONDS);
            }
            if (snapshot == null) {
                LOG.warn("Can't take screenshot, no window for display {}", displayId);
                return null;
            }
            return new ByteArrayInputStream(toJpeg(snapshot, compressed ? COMPRESSED_QUALITY : QUALITY));
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception ex) {
            LOG.error("Can't take screenshot", ex);
            return null;
        }
    }

    /**
     * Must run on the JavaFX thread.
     */
    private static WritableImage takeSnapshot(Integer displayId) {
        Scene scene = findScene(displayId);
        return scene != null ? scene.snapshot(null) : null;
    }

    /**
     * A player window has a StackPane root whose first child is the PercentagePane of its display.
     */
    private static Scene findScene(Integer displayId) {
        for (Window window : Window.getWindows()) {
            Scene scene = window.getScene();
            if (!window.isShowing() || scene == null) {
                continue;
            }
            Parent root = scene.getRoot();
            if (root instanceof StackPane stackPane && !stackPane.getChildren().isEmpty()
                    && stackPane.getChildren().getFirst() instanceof PercentagePane pane) {
                if (displayId == null ? pane.isMainDisplay() : Integer.toString(displayId).equals(pane.getDisplayId())) {
                    return scene;
                }
            }
        }
        return null;
    }

    private static byte[] toJpeg(WritableImage snapshot, float quality) throws IOException {
        // JPEG has no alpha channel, so the picture is drawn onto an RGB image first.
        BufferedImage argb = SwingFXUtils.fromFXImage(snapshot, null);
        BufferedImage rgb = new BufferedImage(argb.getWidth(), argb.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = rgb.createGraphics();
        graphics.drawImage(argb, 0, 0, null);
        graphics.dispose();

        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (ImageOutputStream imageOutput = ImageIO.createImageOutputStream(output)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
            writer.setOutput(imageOutput);
            writer.write(null, new IIOImage(rgb, null, null), param);
        } finally {
            writer.dispose();
        }
        return output.toByteArray();
    }

    private ScreenshotUtils() {
    }
}
