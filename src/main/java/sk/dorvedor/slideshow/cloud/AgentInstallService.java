/*
 * Starts an asynchronous install of the agent APK and hands it the player's cloud connection
 * settings. start checks the URL, the hash and the cloud connection, then gathers the handoff map.
 * It claims the single running flag and spawns a thread that calls install with the real
 * downloader and installer. install downloads the file, compares its SHA-256, runs the installer
 * and deletes the file in every outcome. The handoff keys equal CloudHandoff.PREFIX plus the
 * setting names that CloudHandoff.parse and CLOUD_URL read back on the agent side.
 */
package sk.dorvedor.slideshow.cloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.exception.ApiException;
import sk.dorvedor.slideshow.exception.ApiException.Type;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.HttpUtils;

/**
 * Downloads the agent APK, verifies its SHA-256 checksum and installs it, handing off the cloud connection parameters.
 */
public final class AgentInstallService {
    private static final Logger LOG = LoggerFactory.getLogger(AgentInstallService.class);

    /**
     * Package name of the agent application.
     */
    public static final String AGENT_PACKAGE_NAME = "sk.dorvedor.slideshow.agent";

    /**
     * Each key here is CloudHandoff.PREFIX followed by a name in CloudHandoff.ACCEPTED_SETTINGS,
     * or by CLOUD_URL, so both sides agree on the names.
     */
    public static final String HANDOFF_CLOUD_URL = "sk.dorvedor.slideshow.agent.handoff.CLOUD_URL";
    public static final String HANDOFF_MQTT_SERVER_ADDRESS = "sk.dorvedor.slideshow.agent.handoff.MQTT_SERVER_ADDRESS";
    public static final String HANDOFF_MQTT_USERNAME = "sk.dorvedor.slideshow.agent.handoff.MQTT_USERNAME";
    public static final String HANDOFF_MQTT_PASSWORD = "sk.dorvedor.slideshow.agent.handoff.MQTT_PASSWORD";
    public static final String HANDOFF_MQTT_REQUIRE_TLS = "sk.dorvedor.slideshow.agent.handoff.MQTT_REQUIRE_TLS";
    public static final String HANDOFF_MQTT_USE_WEBSOCKETS = "sk.dorvedor.slideshow.agent.handoff.MQTT_USE_WEBSOCKETS";
    public static final String HANDOFF_MQTT_TOPIC_PREFIX = "sk.dorvedor.slideshow.agent.handoff.MQTT_TOPIC_PREFIX";
    public static final String HANDOFF_DEVICE_TOKEN = "sk.dorvedor.slideshow.agent.handoff.DEVICE_TOKEN";

    /**
     * 10 * 60 * 1000 = 600000 ms, so a download may take up to ten minutes.
     */
    private static final int DOWNLOAD_TIMEOUT_MS = 10 * 60 * 1000;
    /**
     * Only one installation can run at a time.
     */
    private static volatile boolean running;

    private AgentInstallService() {
    }

    /**
     * Starts the agent installation. Only one installation can be running at a time. It runs asynchronously.
     */
    public static Map<String, Object> start(Map<String, String> params) throws ApiException {
        String url = params != null ? params.get("url") : null;
        String sha256 = params != null ? params.get("sha256") : null;
        // If params is null, url is null and validate throws, so the params.get call below never
        // sees a null map.
        validate(url, sha256);
        Long versionCode = parseVersionCode(params.get("versionCode"));
        // Validation and handoff collection happen before the running flag is claimed, so a
        // rejected request never leaves the flag set.
        Map<String, String> handoff = getHandoffParameters();

        // The check and the set happen together under the class lock, so two concurrent calls
        // can't both pass.
        synchronized (AgentInstallService.class) {
            if (running) {
                throw new ApiException("Agent installation is already running", Type.TOO_MANY_REQUESTS);
            }
            running = true;
        }
        new Thread(() -> {
            try {
                // A single fixed file name is enough because at most one installation runs at a
                // time.
                File apkFile = new File(PlatformDependentFactory.getCacheDir(), "agent-install.apk");
                install(url, sha256, versionCode, handoff, apkFile, (u, f) -> HttpUtils.downloadToFile(u, f, DOWNLOAD_TIMEOUT_MS),
                        PlatformDependentFactory::installAgent);
            } catch (Exception ex) {
                LOG.warn("Can't install the agent", ex);
            } finally {
                // The flag is cleared without the lock; being volatile, the reset is visible to
                // the next caller of start.
                running = false;
            }
        }, "AgentInstall").start();
        // The response only confirms that the thread started; success or failure of the install is
        // only logged.
        return Collections.singletonMap("started", true);
    }

    static void validate(String url, String sha256) throws ApiException {
        if (StringUtils.isEmpty(url) || (!url.startsWith("https://") && !url.startsWith("http://"))) {
            throw new ApiException("Missing or invalid url", Type.BAD_REQUEST);
        }
        if (sha256 == null || !sha256.matches("[0-9a-fA-F]{64}")) {
            throw new ApiException("Missing or invalid sha256", Type.BAD_REQUEST);
        }
        // The agent needs a device token and an MQTT server address; CloudHandoff.parse rejects a
        // handoff that lacks either.
        if (StringUtils.isEmpty(UserSettings.DEVICE_TOKEN.getString()) || StringUtils
            .isEmpty(UserSettings.MQTT_SERVER_ADDRESS.getString())) {
            throw new ApiException("Player is not connected to the cloud, the agent can't be paired", Type.BAD_REQUEST);
        }
    }

    static void install(String url, String sha256, Long versionCode, Map<String, String> handoff, File apkFile,
                        Downloader downloader, Installer installer) throws Exception {
        try {
            LOG.info("Downloading the agent from {}", url);
            downloader.download(url, apkFile);
            String actualSha256;
            // The hash is taken from the file on disk, after the download has finished.
            try (InputStream input = new FileInputStream(apkFile)) {
                actualSha256 = DigestUtils.sha256Hex(input);
            }
            // The comparison ignores case because validate accepts upper- or lower-case hex, while
            // sha256Hex returns lower case.
            if (!actualSha256.equalsIgnoreCase(sha256)) {
                throw new ApiException("Downloaded agent has SHA-256 " + actualSha256 + ", expected " + sha256,
                        Type.BAD_REQUEST);
            }
            // Installation runs only after the hash matches. A false result becomes a server
            // error.
            if (!installer.install(apkFile, versionCode, handoff)) {
                throw new ApiException("Agent can't be installed on this device", Type.INTERNAL_SERVER_ERROR);
            }
            LOG.info("Agent installed and started");
        } finally {
            // The finally block removes the APK on success, on a hash mismatch and on an install
            // failure alike.
            if (apkFile.exists() && !apkFile.delete()) {
                LOG.debug("Can't delete {}", apkFile);
            }
        }
    }

    /**
     * Returns the MQTT connection parameters with which the agent pairs with the server without user interaction.
     */
    static Map<String, String> getHandoffParameters() {
        Map<String, String> handoff = new LinkedHashMap<>();
        putIfNotNull(handoff, HANDOFF_CLOUD_URL, SystemSettings.getCloudTrustedOrigin());
        putIfNotNull(handoff, HANDOFF_MQTT_SERVER_ADDRESS, UserSettings.MQTT_SERVER_ADDRESS.getString());
        putIfNotNull(handoff, HANDOFF_MQTT_USERNAME, UserSettings.MQTT_USERNAME.getString());
        putIfNotNull(handoff, HANDOFF_MQTT_PASSWORD, UserSettings.MQTT_PASSWORD.getString());
        // The two boolean flags are always present as "true" or "false". String settings that are
        // null are left out instead.
        handoff.put(HANDOFF_MQTT_REQUIRE_TLS, Boolean.toString(UserSettings.MQTT_REQUIRE_TLS.getBoolean()));
        handoff.put(HANDOFF_MQTT_USE_WEBSOCKETS, Boolean.toString(UserSettings.MQTT_USE_WEBSOCKETS.getBoolean()));
        putIfNotNull(handoff, HANDOFF_MQTT_TOPIC_PREFIX, UserSettings.MQTT_TOPIC_PREFIX.getString());
        putIfNotNull(handoff, HANDOFF_DEVICE_TOKEN, UserSettings.DEVICE_TOKEN.getString());
        return handoff;
    }

    private static void putIfNotNull(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    private static Long parseVersionCode(String versionCode) throws ApiException {
        if (StringUtils.isEmpty(versionCode)) {
            return null;
        }
        try {
            // Parsing through double accepts "12", "12.0" and "1e3" (giving 1000), and truncates
            // "12.7" to 12.
            return (long) Double.parseDouble(versionCode);
        } catch (NumberFormatException ex) {
            throw new ApiException("Invalid versionCode", Type.BAD_REQUEST);
        }
    }

    /**
     * Downloads the agent APK from the given URL to the given file.
     */
    interface Downloader {
        void download(String url, File targetFile) throws IOException;
    }

    /**
     * Installs the agent APK on the device.
     */
    interface Installer {
        /**
         * A false return means the device can't install the agent; install turns it into an
         * ApiException.
         */
        boolean install(File apkFile, Long versionCode, Map<String, String> handoff) throws Exception;
    }
}
