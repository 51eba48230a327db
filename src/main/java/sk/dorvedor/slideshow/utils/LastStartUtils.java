package sk.dorvedor.slideshow.utils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;

/**
 * Information about the last start of the app, kept in {@link FileConstants#LAST_START_FILE}.
 */
public class LastStartUtils {

    private static final Logger LOG = LoggerFactory.getLogger(LastStartUtils.class);

    /**
     * Deletes the last start information, so the next start is taken as a first one (for example
     * before an update).
     */
    public static void clear() {
        // The path is null before the file constants are set; then there is nothing to clear.
        if (FileConstants.LAST_START_FILE == null) {
            return;
        }
        File file = new File(FileConstants.LAST_START_FILE);
        if (file.exists() && !file.delete()) {
            LOG.warn("Can't delete last start file '{}'", file);
        }
    }

    private LastStartUtils() {
    }
}
