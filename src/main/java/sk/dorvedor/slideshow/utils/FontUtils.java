/*
 * Lists font names for selection and turns a chosen name into an AWT Font. The list holds uploaded
 * TTF/OTF files from the font folder, shown as "* " plus the file name, followed by the JavaFX
 * font families. getFont recognises that prefix and loads the file; any other name is treated as a
 * family name. The list is cached in a static field and rebuilt only by refreshAvailableFonts.
 */
package sk.dorvedor.slideshow.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.scene.text.Font;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;

/**
 * Utilities for reading available system fonts.
 *
 */
public class FontUtils {

    private static final Logger LOG = LoggerFactory.getLogger(FontUtils.class);

    /**
     * Available fonts.
     */
    private static List<String> availableFonts;

    /**
     * Returns the available fonts. Will read the available fonts only once.
     *
     * @return Available system fonts.
     */
    public static List<String> getAvailableFonts() {
        if (availableFonts == null) {
            refreshAvailableFonts();
        }
        return availableFonts;
    }

    public static void refreshAvailableFonts() {
        // Uploaded fonts come first, followed by the JavaFX families. The list is built locally
        // and assigned only when complete.
        List<String> tempAvailableFonts = resolveAvailableUploadedFonts();
        tempAvailableFonts.addAll(Font.getFamilies());
        availableFonts = tempAvailableFonts;
    }

    public static java.awt.Font getFont(String fontFamily) {
        // Null, empty or "default" in any letter case gives plain SansSerif at size 12.
        if (fontFamily == null || fontFamily.isEmpty() || fontFamily.equalsIgnoreCase("default")) {
            return new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 12);
        }
        // Returns null only for a "* " name whose file is missing or cannot be decoded.
        java.awt.Font typeface = resolveTypefaceFromFile(fontFamily);
        if (typeface != null) {
            return typeface;
        }
        return new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 12);
    }

    private static java.awt.Font resolveTypefaceFromFile(String fontFamily) {
        if (fontFamily.startsWith("* ")) {
            // For example, "* Foo.ttf" resolves to Foo.ttf inside FONT_PATH.
            File file = new File(FileConstants.FONT_PATH, fontFamily.substring("* ".length()));
            if (file.exists()) {
                try {
                    // Font.createFont returns a font of point size 1, unlike the size 12 of the
                    // other paths.
                    return java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, file);
                } catch (Exception ex) {
                    LOG.error("Can't decode font file '{}', using default font", file.getAbsolutePath(), ex);
                }
            } else {
                LOG.warn("Font file '{}' not found, using default font", file.getAbsolutePath());
            }
            return null;
        } else {
            return new java.awt.Font(fontFamily, java.awt.Font.PLAIN, 12);
        }
    }

    private static List<String> resolveAvailableUploadedFonts() {
        // listFiles returns null when the folder is missing or unreadable; that case yields an
        // empty list.
        File[] files = new File(FileConstants.FONT_PATH).listFiles();
        List<String> result = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                String fileName = file.getName();
                // A fixed locale keeps the extension test independent of the default locale's case
                // rules, while the listed name keeps its original case.
                String fileNameLower = fileName.toLowerCase(Locale.US);
                if (fileNameLower.endsWith(".ttf") || fileNameLower.endsWith(".otf")) {
                    result.add("* " + fileName);
                }
            }
        }
        return result;
    }

    private FontUtils() {
    }

}
