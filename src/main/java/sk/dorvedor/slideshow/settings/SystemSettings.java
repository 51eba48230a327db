/*
 * Keeps the program's own values in a small XML file under the internal path and rewrites the file
 * through SettingsFile on every change. Each public accessor is synchronized on the class and goes
 * through get or set, and both call ensureLoaded first, so the file is read lazily and read again
 * whenever the internal path changes. Values set before the path is known live only in memory and
 * are dropped by that first load. getBuildNumber also records the running build, so callers can
 * tell a first start or a build change.
 */
package sk.dorvedor.slideshow.settings;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.FileConstants;

/**
 * Values the program keeps for itself across starts, not set by the user. They are kept in
 * {@value #FILE_NAME} in {@link FileConstants#INTERNAL_PATH}, beside the HTTPS certificate, and
 * every change is written at once. A value never set is null.
 */
public final class SystemSettings {

    private static final Logger LOG = LoggerFactory.getLogger(SystemSettings.class);

    private static final String FILE_NAME = "system_settings.xml";

    /**
     * These strings are the keys in the file; renaming one makes an existing stored value
     * unreachable.
     */
    private static final String BUILD_NUMBER = "build_number";
    private static final String INTERNAL_PASSWORD = "internal_password";
    private static final String HTTPS_CERT_PASSWORD = "https_cert_password";
    private static final String PRIVATE_KEY = "private_key";
    private static final String IMPORTED_CONFIG_HASH = "imported_config_hash";
    private static final String CLOUD_PAIRING = "cloud_pairing";
    private static final String CLOUD_SERVER_URL = "cloud_server_url";
    private static final String CLOUD_TRUSTED_ORIGIN = "cloud_trusted_origin";

    /**
     * Guarded by the class lock.
     */
    private static final Properties VALUES = new Properties();

    /**
     * Path the values were loaded from, null before the first load.
     */
    private static String loadedPath;

    /**
     * Build number found in the file when it was loaded, before this build recorded itself.
     */
    private static String buildNumberAtStart;

    private SystemSettings() {
    }

    /**
     * Returns the build number of the previous start (null on the first one) and records the
     * current build, so the next start sees this one.
     */
    public static synchronized String getBuildNumber() {
        // Must load first, since buildNumberAtStart is filled only by a load.
        ensureLoaded();
        // Read before set, and set never touches buildNumberAtStart. Example: the file holds 41
        // and this is build 42, so this returns 41, the file now holds 42, and later calls in this
        // run still return 41.
        String result = buildNumberAtStart;
        set(BUILD_NUMBER, BuildInfo.BUILD);
        return result;
    }

    /**
     * Secret of the internal authentication; null until set.
     */
    public static synchronized String getInternalPassword() {
        return get(INTERNAL_PASSWORD);
    }

    /**
     * Null removes the stored password.
     */
    public static synchronized void setInternalPassword(String internalPassword) {
        set(INTERNAL_PASSWORD, internalPassword);
    }

    /**
     * Encrypted password of the HTTPS certificate keystore; null until set.
     */
    public static synchronized String getHttpsCertPassword() {
        return get(HTTPS_CERT_PASSWORD);
    }

    public static synchronized void setHttpsCertPassword(String httpsCertPassword) {
        set(HTTPS_CERT_PASSWORD, httpsCertPassword);
    }

    /**
     * Encrypted private key of the device to device communication; null until set.
     */
    public static synchronized String getPrivateKey() {
        return get(PRIVATE_KEY);
    }

    public static synchronized void setPrivateKey(String privateKey) {
        set(PRIVATE_KEY, privateKey);
    }

    /**
     * Hash of the last imported configuration; null once the configuration was changed since.
     */
    public static synchronized String getImportedConfigHash() {
        return get(IMPORTED_CONFIG_HASH);
    }

    public static synchronized void setImportedConfigHash(String importedConfigHash) {
        set(IMPORTED_CONFIG_HASH, importedConfigHash);
    }

    /**
     * Pending cloud pairing as JSON; null when no pairing is pending.
     */
    public static synchronized String getCloudPairing() {
        return get(CLOUD_PAIRING);
    }

    public static synchronized void setCloudPairing(String cloudPairing) {
        set(CLOUD_PAIRING, cloudPairing);
    }

    public static synchronized String getCloudServerUrl() {
        return get(CLOUD_SERVER_URL);
    }

    public static synchronized void setCloudServerUrl(String cloudServerUrl) {
        set(CLOUD_SERVER_URL, cloudServerUrl);
    }

    /**
     * Origin of the cloud server the player is paired with; null when not paired.
     */
    public static synchronized String getCloudTrustedOrigin() {
        return get(CLOUD_TRUSTED_ORIGIN);
    }

    public static synchronized void setCloudTrustedOrigin(String cloudTrustedOrigin) {
        set(CLOUD_TRUSTED_ORIGIN, cloudTrustedOrigin);
    }

    /**
     * Every read goes through ensureLoaded so a path change is picked up before the lookup.
     */
    private static String get(String key) {
        ensureLoaded();
        return VALUES.getProperty(key);
    }

    /**
     * Null removes the value. The file is written only when the value changes; a failed write is
     * logged and the value stays in memory.
     */
    private static void set(String key, String value) {
        ensureLoaded();
        // Objects.equals also covers null, so removing an absent value or repeating the same value
        // writes nothing.
        if (Objects.equals(VALUES.getProperty(key), value)) {
            return;
        }
        if (value == null) {
            VALUES.remove(key);
        } else {
            VALUES.setProperty(key, value);
        }
        // Taken after the change so a missing path still leaves the new value in memory, where the
        // first later load will clear it.
        String path = getPath();
        if (path == null) {
            LOG.warn("Internal path is not set, system setting '{}' is not saved", key);
            return;
        }
        try {
            // The whole map is written each time, not just the changed key.
            SettingsFile.write(new File(path), VALUES, "System settings");
        } catch (IOException ex) {
            LOG.error("Can't save system settings to '{}'", path, ex);
        }
    }

    /**
     * Loads the file on first use and again whenever the internal path changes; until the path
     * is set, values stay in memory only.
     */
    private static void ensureLoaded() {
        String path = getPath();
        // The path is rebuilt from INTERNAL_PATH on every call, so changing INTERNAL_PATH makes
        // the next access reload from the new file.
        if (path != null && !path.equals(loadedPath)) {
            // Clearing drops every value held only in memory, including those set before the path
            // was known.
            VALUES.clear();
            VALUES.putAll(SettingsFile.read(new File(path)));
            // Taken before getBuildNumber records the current build, so it holds the previous
            // start's value for this path.
            buildNumberAtStart = VALUES.getProperty(BUILD_NUMBER);
            loadedPath = path;
        }
    }

    private static String getPath() {
        return FileConstants.INTERNAL_PATH == null ? null : new File(FileConstants.INTERNAL_PATH, FILE_NAME).getPath();
    }
}
