/*
 * Loads and stores a Properties set as an XML file for both the user and the system settings.
 * Reading never throws and falls back to empty properties, while writing goes through a sibling
 * temporary file that is then moved over the target.
 */
package sk.dorvedor.slideshow.settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes settings kept as an XML properties file.
 */
final class SettingsFile {

    private static final Logger LOG = LoggerFactory.getLogger(SettingsFile.class);

    private SettingsFile() {
    }

    /**
     * A missing file gives empty properties; an unreadable one is logged and gives empty
     * properties too, so the defaults apply.
     */
    static Properties read(File file) {
        Properties properties = new Properties();
        // isFile is false for a directory as well as for a missing path, so both give empty
        // properties.
        if (!file.isFile()) {
            return properties;
        }
        try (InputStream input = new FileInputStream(file)) {
            properties.loadFromXML(input);
        } catch (IOException ex) {
            LOG.error("Can't read settings file '{}', defaults are used", file, ex);
            // Cleared so nothing from a failed read is kept and every key takes its default.
            properties.clear();
        }
        return properties;
    }

    /**
     * Writes into a temporary file first and then replaces the old file with it, so an
     * interrupted save never leaves a half-written file behind.
     */
    static void write(File file, Properties properties, String comment) throws IOException {
        // Made absolute because a bare relative name such as "x.xml" has no parent and
        // getParentFile would give null.
        File directory = file.getAbsoluteFile().getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Can't create directory '" + directory + "'");
        }
        // Kept in the same directory so the move stays on one file system; the fixed name means a
        // leftover from an earlier failed save is simply overwritten.
        File temp = new File(directory, file.getName() + ".tmp");
        try (OutputStream output = new FileOutputStream(temp)) {
            // The encoding is written into the XML declaration, so loadFromXML reads it back
            // correctly.
            properties.storeToXML(output, comment, StandardCharsets.UTF_8);
        }
        try {
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            // Where the file system can't move atomically, the file is still replaced, just
            // without the atomic guarantee.
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
