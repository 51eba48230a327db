/*
 * Copies five bundled WebP sample images from classpath resources into a content subfolder,
 * skipping files that already exist.
 */
package sk.dorvedor.slideshow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds sample images to the given content folder
 *
 */
public class SampleImageHelper {
    private static final Logger LOG = LoggerFactory.getLogger(SampleImageHelper.class);

    public static String addSampleImages(final String folder) {
        LOG.debug("Adding sample images");
        String errorMessage = null;
        // folder is appended directly to CONTENT_PATH. The result of mkdir is ignored, so a folder
        // that cannot be created shows up only as a later copy error.
        final var parent = new File(FileConstants.CONTENT_PATH + folder);
        parent.mkdir();
        for (int i = 1; i <= 5; i++) {
            final var imageName = "sample-image-" + i + ".webp";
            final var file = new File(parent, imageName);
            if (!file.exists()) {
                try (InputStream in = SampleImageHelper.class.getClassLoader().getResourceAsStream("sample-data/" + imageName);
                        OutputStream out = new FileOutputStream(file)) {
                    IOUtils.copy(in, out);
                } catch (final IOException ex) {
                    LOG.warn("Can't copy sample image file", ex);
                    // Only the message of the last failure is kept; the method returns null when
                    // every copy succeeded or was skipped.
                    errorMessage = ex.toString();
                }
            }
        }
        return errorMessage;
    }

    private SampleImageHelper() {
    }

}
