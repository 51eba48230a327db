/*
 * Holds the application's file locations and the extension sets used to sort files by type. The
 * extension sets and their union ALL_EXTENSIONS are filled when the class loads. The path fields
 * start null: other code must assign MAIN_PATH and INTERNAL_PATH before setFileConstants derives
 * the other paths from them. CONTENT_PATH, INSTALLATION_PATH and the two base paths are never
 * assigned in this class.
 */
package sk.dorvedor.slideshow;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Contains constants for application files
 *
 */
public class FileConstants {

    public static final String MAIN_FOLDER_NAME = "/slideshow/";

    /**
     * Base for most derived paths. It must end with a separator, because setFileConstants appends
     * names without adding a slash.
     */
    public static String MAIN_PATH;
    /**
     * Base for CERTIFICATE_FILE only, which is the one derived path not built on MAIN_PATH.
     */
    public static String INTERNAL_PATH;
    public static String CONTENT_PATH;
    public static String IMAGES_PATH;
    public static String WEB_PATH;
    public static String FONT_PATH;
    public static String SETTINGS_PATH;
    public static String DATABASE_FILE;
    public static String DATABASE_FILE_BACKUP;
    public static String LOG_FILE;
    public static String TEMP_PATH;
    public static String CERTIFICATE_FILE;
    public static String ITEM_COUNTER_FILE;
    public static String HARDWARE_DRIVER_FILE;
    public static String LAST_START_FILE;
    public static String CRASH_LOGCAT;
    public static String CRASH_LOGCAT_2;

    public static String INSTALLATION_PATH;

    /**
     * Entries are lowercase and have no leading dot. HashSet lookup is case-sensitive, so "JPG" or
     * ".jpg" is not found unless it is normalized first.
     */
    public static final Set<String> IMAGE_EXTENSIONS = new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "bmp", "gif", "webp", "svg", "heic", "heif"));
    public static final Set<String> PDF_EXTENSIONS = new HashSet<>(Collections.singletonList("pdf"));
    public static final Set<String> VIDEO_EXTENSIONS = new HashSet<>(Arrays.asList("mpg", "mpeg", "avi", "mp4", "3gp", "mkv", "ts", "flv", "f4v", "webm", "wmv", "m2v", "m4v", "mov"));
    public static final Set<String> EXCEL_EXTENSIONS = new HashSet<>(Arrays.asList("xls", "xlsx"));
    public static final Set<String> HTML_EXTENSIONS = new HashSet<>(Arrays.asList("html", "htm", "xhtml"));
    public static final Set<String> ARCHIVE_EXTENSIONS = new HashSet<>(Arrays.asList("zip", "tar", "ar"));
    public static final Set<String> URL_EXTENSIONS = new HashSet<>(Collections.singletonList("url"));
    public static final Set<String> RSS_EXTENSIONS = new HashSet<>(Arrays.asList("xml", "rss"));
    public static final Set<String> TXT_EXTENSIONS = new HashSet<>(Collections.singletonList("txt"));
    public static final Set<String> AUDIO_EXTENSIONS = new HashSet<>(Arrays.asList("aac", "flac", "mp3", "wav", "ogg", "mid"));
    public static final Set<String> LINK_EXTENSIONS = new HashSet<>(Arrays.asList("lnk"));
    public static final Set<String> APK_EXTENSIONS = new HashSet<>(Arrays.asList("apk"));

    /**
     * Union of the type sets, filled by the static block below. APK_EXTENSIONS is never added, so
     * "apk" is not a member.
     */
    public static final Set<String> ALL_EXTENSIONS = new HashSet<>();

    static {
        ALL_EXTENSIONS.addAll(IMAGE_EXTENSIONS);
        ALL_EXTENSIONS.addAll(PDF_EXTENSIONS);
        ALL_EXTENSIONS.addAll(VIDEO_EXTENSIONS);
        ALL_EXTENSIONS.addAll(EXCEL_EXTENSIONS);
        ALL_EXTENSIONS.addAll(HTML_EXTENSIONS);
        ALL_EXTENSIONS.addAll(ARCHIVE_EXTENSIONS);
        ALL_EXTENSIONS.addAll(URL_EXTENSIONS);
        ALL_EXTENSIONS.addAll(RSS_EXTENSIONS);
        ALL_EXTENSIONS.addAll(TXT_EXTENSIONS);
        ALL_EXTENSIONS.addAll(AUDIO_EXTENSIONS);
        ALL_EXTENSIONS.addAll(LINK_EXTENSIONS);
    }

    /**
     * Call this only after MAIN_PATH and INTERNAL_PATH are set. String concatenation turns a null
     * base into the text "null", so WEB_PATH would become "nullweb/". With MAIN_PATH
     * "/data/slideshow/" it gives WEB_PATH "/data/slideshow/web/" and LOG_FILE
     * "/data/slideshow/log.txt". Calling it again after a base changes recomputes every derived
     * path.
     */
    public static void setFileConstants() {
        WEB_PATH = MAIN_PATH + "web/";
        FONT_PATH = MAIN_PATH + "font/";
        IMAGES_PATH = MAIN_PATH + "images/";
        SETTINGS_PATH = MAIN_PATH + "settings.xml";
        DATABASE_FILE = MAIN_PATH + "database.mv.db";
        DATABASE_FILE_BACKUP = MAIN_PATH + "database.backup.sql";
        LOG_FILE = MAIN_PATH + "log.txt";
        TEMP_PATH = MAIN_PATH + "temp/";
        CERTIFICATE_FILE = INTERNAL_PATH + "cert.p12";
        ITEM_COUNTER_FILE = MAIN_PATH + "counter.txt";
        HARDWARE_DRIVER_FILE = MAIN_PATH + "hardware_driver.json";
        LAST_START_FILE = MAIN_PATH + "last_start.txt";
        CRASH_LOGCAT = MAIN_PATH + "crash_logcat.txt";
        CRASH_LOGCAT_2 = MAIN_PATH + "crash_logcat_2.txt";
    }

    /**
     * No instances
     */
    private FileConstants() {
    }

}
