package sk.dorvedor.slideshow.cloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Loads the cloud connection parameters handed off by the agent application, so that the player can pair with
 * the server without user interaction.
 * <p>
 * The handoff parameters start with {@value #PREFIX}; they can also be read from a properties file
 * (see {@link #readAndDeleteFile(File)}).
 */
public final class CloudHandoff {
    private static final Logger LOG = LoggerFactory.getLogger(CloudHandoff.class);

    public static final String PREFIX = "sk.dorvedor.slideshow.agent.handoff.";

    /**
     * Cloud server URL, not stored in the user settings.
     */
    static final String CLOUD_URL = PREFIX + "CLOUD_URL";

    /**
     * Handoff parameters mapped to the user settings.
     */
    private static final String[] ACCEPTED_SETTINGS = {"DEVICE_TOKEN", "MQTT_SERVER_ADDRESS", "MQTT_USERNAME",
        "MQTT_PASSWORD", "MQTT_REQUIRE_TLS", "MQTT_USE_WEBSOCKETS", "MQTT_TOPIC_PREFIX"};

    /**
     * Settings which must be present in the handoff.
     */
    private static final String[] REQUIRED_SETTINGS = {"DEVICE_TOKEN", "MQTT_SERVER_ADDRESS", "MQTT_TOPIC_PREFIX"};

    private CloudHandoff() {
    }

    /**
     * Pairs with the cloud server based on the handoff parameters. Ignored if a player is already connected to a server.
     *
     * @return true when the player is paired using the handoff
     */
    public static boolean apply(Map<String, String> params) {
        // params must not be null; one key with the handoff prefix is enough to count as a
        // handoff.
        if (!isPresent(params)) {
            return false;
        }
        // An existing connection is never overwritten, whether the player is paired or only has an
        // MQTT server address set.
        if (CloudPairingService.isPaired() || !StringUtils.isEmpty(UserSettings.MQTT_SERVER_ADDRESS.getString())) {
            LOG.info("Player is already connected to a cloud server, ignoring the handoff");
            return false;
        }
        Map<String, String> values;
        String serverUrl;
        // Everything is parsed before anything is changed, so an invalid handoff leaves the
        // settings as they were.
        try {
            values = parse(params);
            serverUrl = parseServerUrl(params);
        } catch (IOException ex) {
            LOG.warn("Can't pair with the handoff: {}", ex.getMessage());
            return false;
        }
        // Any pending code pairing is stopped first, so its polling thread stops and its stored
        // pairing is cleared before the handoff settings are written.
        CloudPairingService.cancel();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // The keys come from ACCEPTED_SETTINGS, which must match UserSettings constant names;
            // absent optional values are passed as null.
            UserSettings.valueOf(entry.getKey()).setValue(entry.getValue());
        }
        try {
            UserSettings.save();
        } catch (IOException ex) {
            LOG.error("Can't save settings from the handoff", ex);
            return false;
        }
        // The server URL and trusted origin are written only after the settings were saved.
        SystemSettings.setCloudServerUrl(serverUrl);
        SystemSettings.setCloudTrustedOrigin(CloudPairingService.getOrigin(serverUrl));
        LOG.info("Player paired by handoff with server '{}'", serverUrl);
        return true;
    }

    /**
     * Reads the handoff parameters from the given file and deletes it.
     */
    public static Map<String, String> readAndDeleteFile(File file) {
        Map<String, String> result = new LinkedHashMap<>();
        // A missing file yields an empty map, which isPresent treats as no handoff.
        if (!file.isFile()) {
            return result;
        }
        Properties properties = new Properties();
        // Read as UTF-8 rather than the ISO-8859-1 used by Properties.load(InputStream).
        try (InputStream input = new FileInputStream(file); Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException ex) {
            LOG.warn("Can't read the handoff file {}: {}", file, ex.toString());
        } finally {
            // The file is deleted even when reading fails, so it is never read twice; entries
            // loaded before an error are still returned.
            if (!file.delete()) {
                LOG.warn("Can't delete the handoff file {}", file);
            }
        }
        for (String name : properties.stringPropertyNames()) {
            result.put(name, properties.getProperty(name));
        }
        return result;
    }

    static boolean isPresent(Map<String, String> params) {
        for (String name : params.keySet()) {
            if (name != null && name.startsWith(PREFIX)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses and validates the cloud connection parameters from the handoff parameters.
     *
     * @return connection parameters accepted as user settings
     * @throws IOException when a required parameter is missing or invalid
     */
    static Map<String, String> parse(Map<String, String> params) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        for (String setting : ACCEPTED_SETTINGS) {
            String value = params.get(getName(setting));
            // Values are trimmed, so a whitespace-only required value fails the check below;
            // absent values stay null.
            result.put(setting, value != null ? value.trim() : null);
        }
        for (String setting : REQUIRED_SETTINGS) {
            if (StringUtils.isEmpty(result.get(setting))) {
                throw new IOException("Handoff doesn't contain " + getName(setting));
            }
        }
        return result;
    }

    static String parseServerUrl(Map<String, String> params) throws IOException {
        String cloudUrl = params.get(CLOUD_URL);
        String serverUrl = CloudPairingService.getOrigin(cloudUrl) != null ? CloudPairingService.normalizeServerUrl(cloudUrl) : null;
        if (serverUrl == null) {
            throw new IOException("Handoff doesn't contain a valid " + CLOUD_URL);
        }
        return serverUrl;
    }

    static String getName(String setting) {
        return PREFIX + setting;
    }
}
