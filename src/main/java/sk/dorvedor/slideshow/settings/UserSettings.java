/*
 * Enum of the settings a user can change, each constant naming its key in one shared Properties
 * map and carrying a supplier of its default. The typed getters go through getValue, which falls
 * back to the default, and then parse the text; setValue changes only memory and save writes the
 * whole map through SettingsFile. The map is loaded lazily by ensureLoaded from SETTINGS_PATH and
 * again when that path changes, which drops unsaved changes. The static accessors are synchronized
 * on the enum class.
 */
package sk.dorvedor.slideshow.settings;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.localization.Language;

/**
 * Settings the user can change. Values are kept in {@link FileConstants#SETTINGS_PATH} under the
 * constant names and read back on the next start; a setting without a stored value has its
 * default. Changes made with {@link #setValue(Object)} are written by {@link #save()}.
 * <p>
 * Units: ports are TCP/UDP port numbers, rates, delays and timeouts are in seconds unless the
 * name says otherwise, zoom is in percent and enum settings hold the name of the enum constant.
 */
public enum UserSettings {

    // General
    DEVICE_NAME(UserSettings::defaultDeviceName),
    /**
     * A supplier, so the default language is worked out on each read that finds no stored value.
     */
    LANGUAGE(() -> Language.resolveDefaultLanguage().name()),
    /**
     * No argument means a null default, and the typed getters then return null.
     */
    AFTER_START_SCRIPT,
    KEEP_SERVICE_RUNNING("false"),
    MULTI_DISPLAY_ALLOW("false"),
    DISABLE_KEYBOARD("false"),
    ALLOW_UNSUPPORTED_FILE_TYPES("false"),
    EXTERNAL_CONFIG_IMPORT("false"),

    // Web administration, FTP and other network services
    WEB_SERVICES_ENABLED("true"),
    HTTP_PORT("8080"),
    HTTPS_PORT("8443"),
    FTP_PORT("8021"),
    DISABLE_NON_SSL_INTERFACES("false"),
    HTTPS_DISABLE_SECURITY("false"),
    ALLOW_RESET_PASSWORD("true"),
    REQUEST_USER_AGENT,

    // Playback
    IMAGE_SCALE_TYPE("FIT_CENTER"),
    DESC_TEXT_POSITION("BOTTOM"),
    /** Font size of the description text. */
    DESC_TEXT_SIZE("20"),
    /** Longest time a video, audio or scrolling text plays, in seconds. */
    VIDEO_TIMEOUT("3600"),
    /** Network and live caching of video streams in milliseconds; none leaves the VLC defaults. */
    VIDEO_STREAM_BUFFERING,
    /** Extra VLC options separated by ';'. */
    VLC_SETTINGS("--no-video-title-show"),
    MUTE_VIDEO_FOR_AUDIO_PLAYLIST("true"),
    PDF_SCROLLABLE_DISPLAY("false"),
    PLAYLIST_CHANGE_RESET_ORDER("false"),
    /** Time a manually started playlist loops, in seconds. */
    MANUAL_PLAYLIST_TIMEOUT("300"),
    USE_SCREEN_LAYOUT_INTERVALS("false"),
    SCREEN_LAYOUT_REFRESH_WAIT("false"),
    ROTATE_LAYOUT_PERIODICALLY("false"),
    /** Minutes without user activity before the screensaver starts; none disables it. */
    SCREENSAVER_AFTER_MINUTES,

    // Web view
    WEBVIEW_TYPE("NATIVE_WEBKIT"),
    WEBVIEW_CLEAR_CACHE("false"),
    WEB_VIEW_ALLOW_LOCAL_API("false"),
    WEB_VIEW_DISABLE_SECURITY("false"),
    WEB_VIEW_ZOOM("100"),

    // Content sources
    /** Seconds between file grabber runs; none disables the grabber. */
    GRABBER_REFRESH_RATE("600"),
    /** Seconds between checks of files to delete. */
    FILE_DATA_CHECKER_RATE("60"),
    /** Extra query parameters of Google Docs conversions, "name=value" separated by ';'. */
    GOOGLE_DOCS_CONVERT_PARAMS,
    WEATHER_CLASS("OPEN_METEO"),
    WEATHER_API_KEY(""),

    // Device to device communication
    COMMUNICATION_SERVER_CODE,
    COMMUNICATION_TRACKER_ENABLED("false"),

    // Cloud and MQTT
    DEVICE_TOKEN,
    MQTT_SERVER_ADDRESS,
    MQTT_USERNAME,
    MQTT_PASSWORD(""),
    MQTT_REQUIRE_TLS("false"),
    MQTT_USE_WEBSOCKETS("false"),
    MQTT_TOPIC_PREFIX(""),
    MQTT_REPORT_DATA("true"),
    MQTT_REPORT_STATISTICS("false"),

    // OSC
    OSC_ENABLED("false"),
    OSC_PORT("8000"),
    OSC_PROTOCOL("UDP"),

    // Watchdog
    WATCHDOG_SERVICE_ENABLED("false"),
    /** Hours, or a time optionally prefixed with a day count or day of week and 'x'; none disables it. */
    WATCHDOG_REBOOT_TIME,
    WATCHDOG_PING_ADDRESS,
    WATCHDOG_PING_DEFAULT_GATEWAY("false"),
    /** Seconds between pings. */
    WATCHDOG_PING_DELAY("60"),
    /** Failed pings in a row that reboot the device. */
    WATCHDOG_PING_TIMES("5");

    private static final Logger LOG = LoggerFactory.getLogger(UserSettings.class);

    /**
     * Stored values by constant name; guarded by the class lock.
     */
    private static final Properties VALUES = new Properties();

    /**
     * Path the values were loaded from, null before the first load.
     */
    private static String loadedPath;

    /**
     * Called every time getValue finds no stored value; the result is never cached.
     */
    private final Supplier<String> defaultValue;

    UserSettings() {
        // The cast picks the String constructor, since a bare null would fit both single-argument
        // constructors.
        this((String) null);
    }

    UserSettings(String defaultValue) {
        this(() -> defaultValue);
    }

    UserSettings(Supplier<String> defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Returns the stored value as text, or the default when none is stored; may be null.
     */
    public String getValue() {
        String value = getStored(this);
        // Only an absent key falls back. A stored empty string stays, so HTTP_PORT stored as ""
        // makes getInteger return null, not 8080.
        return value != null ? value : defaultValue.get();
    }

    public String getString() {
        return getValue();
    }

    /**
     * True only for the text "true", ignoring case.
     */
    public boolean getBoolean() {
        // parseBoolean gives false for null, so a setting with no value and no default reads as
        // false.
        return Boolean.parseBoolean(getValue());
    }

    /**
     * Returns null when there is no value.
     */
    public Integer getInteger() {
        return parse(Integer::valueOf);
    }

    /**
     * Returns null when there is no value.
     */
    public Float getFloat() {
        return parse(Float::valueOf);
    }

    /**
     * Returns the constant of the given enum named by the value, or null when there is no value.
     */
    public <E extends Enum<E>> E getEnum(Class<E> enumClass) {
        // The name must match a constant exactly, case included; an unknown name falls back to the
        // default through parse.
        return parse(value -> Enum.valueOf(enumClass, value));
    }

    /**
     * Sets the value in memory; {@link #save()} writes it. Enums are kept by name, other objects
     * as their text, and null removes the stored value, so the default applies again.
     */
    public void setValue(Object value) {
        String text;
        if (value == null) {
            text = null;
        } else if (value instanceof Enum) {
            // name() is used rather than toString, so the stored text always matches what getEnum
            // looks up.
            text = ((Enum<?>) value).name();
        } else {
            text = value.toString();
        }
        // Only the map changes; a later load() or settings path change drops the value unless save
        // runs first.
        setStored(this, text);
    }

    /**
     * An unparseable stored value is logged and the default is used instead.
     */
    private <T> T parse(Function<String, T> parser) {
        String value = getValue();
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            // Trimmed, so a stored " 8080 " still parses as 8080.
            return parser.apply(value.trim());
        } catch (IllegalArgumentException ex) {
            LOG.warn("Invalid value '{}' of setting {}, the default is used", value, name());
            String defaultText = defaultValue.get();
            // Example: VIDEO_TIMEOUT stored as "abc" logs a warning and returns 3600;
            // SCREENSAVER_AFTER_MINUTES stored as "x" returns null, since it has no default.
            return defaultText == null || defaultText.isEmpty() ? null : parser.apply(defaultText);
        }
    }

    /**
     * Writes all values to the settings file.
     *
     * @throws IOException when the file can't be written or its path is not set yet
     */
    public static synchronized void save() throws IOException {
        // If the path changed since the last load, the new file is read first, so a save never
        // writes the map of another path over it.
        ensureLoaded();
        if (FileConstants.SETTINGS_PATH == null) {
            throw new IOException("Settings path is not set");
        }
        SettingsFile.write(new File(FileConstants.SETTINGS_PATH), VALUES, "User settings");
        LOG.debug("User settings saved to '{}'", FileConstants.SETTINGS_PATH);
    }

    /**
     * Reads the values from the settings file again, dropping unsaved changes. Values are loaded
     * on first use as well, and again whenever the settings path changes.
     */
    public static synchronized void load() {
        String path = FileConstants.SETTINGS_PATH;
        // Cleared before filling so keys missing from the file fall back to their defaults.
        VALUES.clear();
        if (path != null) {
            VALUES.putAll(SettingsFile.read(new File(path)));
        }
        // Recorded even when null, so ensureLoaded loads only once a path appears or changes.
        loadedPath = path;
    }

    private static synchronized String getStored(UserSettings setting) {
        ensureLoaded();
        return VALUES.getProperty(setting.name());
    }

    private static synchronized void setStored(UserSettings setting, String value) {
        ensureLoaded();
        if (value == null) {
            VALUES.remove(setting.name());
        } else {
            VALUES.setProperty(setting.name(), value);
        }
    }

    /**
     * Until the settings path is set, values stay in memory only.
     */
    private static void ensureLoaded() {
        String path = FileConstants.SETTINGS_PATH;
        // equals with a null loadedPath is false, so the first non-null path always triggers a
        // load.
        if (path != null && !path.equals(loadedPath)) {
            load();
        }
    }

    /**
     * The computer name, so that devices on one network differ by default.
     */
    private static String defaultDeviceName() {
        // COMPUTERNAME is set on Windows; when neither variable has a value, the fixed name is
        // used.
        String name = System.getenv("COMPUTERNAME");
        if (name == null || name.isEmpty()) {
            name = System.getenv("HOSTNAME");
        }
        return name == null || name.isEmpty() ? "SlideShow" : name;
    }
}
