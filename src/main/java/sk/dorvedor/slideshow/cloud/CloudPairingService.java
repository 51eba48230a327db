/*
 * Pairs the player with a cloud server by code. requestPairing posts to the server's pairing start
 * endpoint and stores the returned pending pairing as JSON in SystemSettings, so it survives a
 * restart. A single daemon thread then posts the secret to the poll endpoint until the server
 * confirms, rejects or the code times out. On confirmation, the returned configuration XML is
 * imported, the server origin is stored as trusted and the app is reloaded. The thread reference
 * is guarded by LOCK. lastStatus lives only in memory, and getStatus combines it with the
 * persisted pairing and settings. resumePending restarts polling after launch. CloudHandoff uses
 * cancel, isPaired, getOrigin and normalizeServerUrl.
 */
package sk.dorvedor.slideshow.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.config.RestoreService;
import sk.dorvedor.slideshow.enums.ConfigImportType;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.HttpUtils;
import sk.dorvedor.slideshow.utils.Shell;

/**
 * Pairs the player with the cloud server using a pairing code. After the code is confirmed, the server returns
 * the player configuration, which has to contain the MQTT connection settings.
 * <p>
 * When automatic pairing is enabled (see {@link #isAutomaticPairingEnabled()}), the pairing mode is started automatically
 * while the player is not connected to any server.
 */
public class CloudPairingService {
    private static final Logger LOG = LoggerFactory.getLogger(CloudPairingService.class);

    /**
     * One minute between failed attempts to request an automatic pairing code.
     */
    private static final long AUTOMATIC_RETRY_DELAY = 60_000;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final Gson GSON = new Gson();
    /**
     * Guards pollingThread and keeps each update of the stored pairing and lastStatus together.
     */
    private static final Object LOCK = new Object();

    /**
     * Read and written only while LOCK is held: start and resumePending call startPolling inside
     * LOCK, and cancel clears it there.
     */
    private static Thread pollingThread;
    /**
     * Starts as NONE on every launch; getStatus derives EXPIRED or PAIRED from the persisted state
     * when memory lags behind.
     */
    private static volatile Status lastStatus = Status.NONE;

    public enum Status {
        NONE, PENDING, PAIRED, EXPIRED
    }

    private CloudPairingService() {
    }

    /**
     * Requests a new pairing code from the server and starts polling for its confirmation. The new pairing replaces any
     * previous pending pairing.
     *
     * @throws IOException when the server URL is invalid or the server can't be reached
     */
    public static PendingPairing start(String serverUrl) throws IOException {
        // The network request runs outside LOCK; only storing the result is locked. A polling
        // thread that is already alive picks up the new stored pairing on its next loop.
        PendingPairing pairing = requestPairing(serverUrl);
        synchronized (LOCK) {
            startPolling();
        }
        return pairing;
    }

    private static PendingPairing requestPairing(String serverUrl) throws IOException {
        // Normalizing first means the stored serverUrl and the verification URL share one form,
        // without a trailing slash.
        String normalizedUrl = normalizeServerUrl(serverUrl);
        if (normalizedUrl == null) {
            throw new IOException("Invalid server URL");
        }
        JsonObject requestJson = new JsonObject();
        requestJson.addProperty("playerType", Shell.IS_WINDOWS ? "WINDOWS_APP" : "APP");
        requestJson.addProperty("deviceName", UserSettings.DEVICE_NAME.getString());
        requestJson.addProperty("deviceModel", PlatformDependentFactory.getHardwareModel());
        Request request = new Request.Builder().url(normalizedUrl + "/api/pairing/start")
            .post(RequestBody.create(requestJson.toString(), JSON)).build();
        PendingPairing pairing;
        // The body is read before the status check so that a JSON error message can be added to
        // the exception text.
        try (Response response = HttpUtils.getDefaultFastClient().newCall(request).execute()) {
            String body = response.body() != null ? response.body().string() : "";
            if (response.code() == 429) {
                throw new IOException("Too many pairing requests, please try again later");
            }
            if (!response.isSuccessful()) {
                throw new IOException("Server returned " + response.code() + getErrorMessage(body));
            }
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            pairing = new PendingPairing();
            pairing.serverUrl = normalizedUrl;
            pairing.code = json.get("code").getAsString();
            pairing.secret = json.get("secret").getAsString();
            pairing.verificationUrl = normalizedUrl + json.get("verificationPath").getAsString();
            pairing.started = System.currentTimeMillis();
            // For example, started at 1,000,000 ms with expiresInSeconds 600 gives an expiration
            // of 1,600,000 ms.
            pairing.expiration = pairing.started + json.get("expiresInSeconds").getAsLong() * 1000;
        } catch (JsonParseException | IllegalStateException | NullPointerException | UnsupportedOperationException ex) {
            throw new IOException("Unexpected response from server, check the server URL", ex);
        }

        synchronized (LOCK) {
            SystemSettings.setCloudServerUrl(normalizedUrl);
            // The stored JSON includes the secret, which lets resumePending continue polling after
            // a restart.
            SystemSettings.setCloudPairing(GSON.toJson(pairing));
            lastStatus = Status.PENDING;
        }
        LOG.info("Cloud pairing started with server '{}', code {}", normalizedUrl, pairing.code);
        return pairing;
    }

    /**
     * Automatic pairing depends on the build and is used only while the player is not connected to any MQTT server.
     */
    public static boolean isAutomaticPairingEnabled() {
        return !"SlideShow".equals("SlideShow") && "https://cloud.example" != null
            && StringUtils.isEmpty(UserSettings.MQTT_SERVER_ADDRESS.getString());
    }

    public static PendingPairing getPending() {
        // Returns null for a missing, expired or unreadable pairing, but leaves the stored value
        // in place; resumePending and poll clear it.
        String json = SystemSettings.getCloudPairing();
        if (json == null) {
            return null;
        }
        try {
            PendingPairing pairing = GSON.fromJson(json, PendingPairing.class);
            if (pairing.expiration <= System.currentTimeMillis()) {
                return null;
            }
            return pairing;
        } catch (RuntimeException ex) {
            LOG.warn("Can't read pending cloud pairing: {}", ex.toString());
            return null;
        }
    }

    public static Status getStatus() {
        // A pending code whose time has run out is reported as EXPIRED at once, without waiting
        // for the polling thread to notice.
        if (lastStatus == Status.PENDING && getPending() == null) {
            return Status.EXPIRED;
        }
        // After a restart lastStatus is NONE, so an existing pairing is recognised from the
        // trusted origin and MQTT address.
        if (lastStatus == Status.NONE && isPaired()) {
            return Status.PAIRED;
        }
        return lastStatus;
    }

    /**
     * True when the configuration was just received after a successful pairing.
     */
    public static boolean isJustPaired() {
        // Only pollOnce sets lastStatus to PAIRED; the PAIRED that getStatus derives from settings
        // does not count here.
        return lastStatus == Status.PAIRED;
    }

    public static void cancel() {
        synchronized (LOCK) {
            SystemSettings.setCloudPairing(null);
            lastStatus = Status.NONE;
            if (pollingThread != null) {
                // The poll loop checks the interrupt flag, and each of its sleeps ends with
                // InterruptedException, so the thread stops at its next wait.
                pollingThread.interrupt();
                pollingThread = null;
            }
        }
        LOG.info("Cloud pairing cancelled");
    }

    /**
     * Continues a previously started pairing, clears an expired pairing, and starts the automatic pairing while the player
     * is not connected to any server.
     */
    public static void resumePending() {
        synchronized (LOCK) {
            // An expired or unreadable stored pairing is cleared first, so the next check decides
            // on a valid pairing only.
            if (getPending() == null && SystemSettings.getCloudPairing() != null) {
                SystemSettings.setCloudPairing(null);
            }
            if (getPending() != null) {
                // Restores PENDING so that getStatus reports the resumed pairing instead of NONE.
                lastStatus = Status.PENDING;
                startPolling();
            } else if (isAutomaticPairingEnabled()) {
                LOG.info("Starting automatic cloud pairing with '{}'", "https://cloud.example");
                startPolling();
            }
        }
    }

    public static String getServerUrl() {
        String serverUrl = SystemSettings.getCloudServerUrl();
        if (serverUrl != null) {
            return serverUrl;
        }
        return "https://cloud.example" != null ? "https://cloud.example" : "";
    }

    /**
     * Removes trailing slashes and adds https:// scheme when missing.
     *
     * @return the normalized URL or null for invalid URL
     */
    static String normalizeServerUrl(String serverUrl) {
        if (serverUrl == null) {
            return null;
        }
        String result = serverUrl.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        if (result.isEmpty()) {
            return null;
        }
        String lowerCase = result.toLowerCase(Locale.US);
        // The scheme test ignores case, but the original case of the URL is kept.
        if (!lowerCase.startsWith("https://") && !lowerCase.startsWith("http://")) {
            result = "https://" + result;
        }
        // HttpUrl.parse returns null for a URL it can't parse, so such input yields null.
        return HttpUrl.parse(result) != null ? result : null;
    }

    private static void startPolling() {
        // At most one polling thread runs. A live thread keeps going because it reads the stored
        // pairing afresh each loop.
        if (pollingThread != null && pollingThread.isAlive()) {
            return;
        }
        pollingThread = new Thread(CloudPairingService::poll, "CloudPairing");
        // As a daemon, the thread doesn't keep the JVM running.
        pollingThread.setDaemon(true);
        pollingThread.start();
    }

    private static void poll() {
        while (!Thread.currentThread().isInterrupted()) {
            // Re-reading each loop makes a replacement by start, or a clear by cancel, take effect
            // without restarting the thread.
            PendingPairing pairing = getPending();
            // With no pairing and automatic pairing on, a new code is requested and the loop
            // starts over; a failed request waits a minute first.
            if (pairing == null && isAutomaticPairingEnabled()) {
                try {
                    requestPairing("https://cloud.example");
                } catch (IOException ex) {
                    LOG.debug("Can't start automatic cloud pairing, will retry: {}", ex.toString());
                    try {
                        Thread.sleep(AUTOMATIC_RETRY_DELAY);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                continue;
            }
            if (pairing == null) {
                LOG.info("Cloud pairing expired");
                synchronized (LOCK) {
                    // Only PENDING changes to EXPIRED, so the NONE that cancel sets is not
                    // overwritten.
                    if (lastStatus == Status.PENDING) {
                        lastStatus = Status.EXPIRED;
                    }
                    SystemSettings.setCloudPairing(null);
                }
                return;
            }
            try {
                // A false result means "not yet confirmed"; the next wait follows
                // getPollingInterval.
                if (!pollOnce(pairing)) {
                    Thread.sleep(getPollingInterval(pairing));
                    continue;
                }
                return;
            } catch (InterruptedException ex) {
                return;
            } catch (Exception ex) {
                LOG.debug("Can't poll cloud pairing status: {}", ex.toString());
                try {
                    Thread.sleep(30_000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * @return true when the polling finished (pairing confirmed or expired), false when it should continue
     */
    private static boolean pollOnce(PendingPairing pairing) throws IOException {
        JsonObject requestJson = new JsonObject();
        requestJson.addProperty("secret", pairing.secret);
        Request request = new Request.Builder().url(pairing.serverUrl + "/api/pairing/poll")
            .post(RequestBody.create(requestJson.toString(), JSON)).build();
        try (Response response = HttpUtils.getDefaultFastClient().newCall(request).execute()) {
            if (response.code() == 202) {
                return false;
            }
            // A 404 clears the pairing. Polling stops unless automatic pairing is on, in which
            // case the loop requests a new code.
            if (response.code() == 404) {
                LOG.info("Cloud pairing code expired or was rejected by the server");
                synchronized (LOCK) {
                    SystemSettings.setCloudPairing(null);
                    lastStatus = Status.EXPIRED;
                }
                // Automatic pairing will start a new code in the next polling iteration
                return !isAutomaticPairingEnabled();
            }
            // Any other non-200 status becomes an IOException, which poll retries after 30
            // seconds.
            if (response.code() != 200 || response.body() == null) {
                throw new IOException("Server returned " + response.code());
            }
            LOG.info("Cloud pairing confirmed, applying configuration from '{}'", pairing.serverUrl);
            // The import runs before the trusted origin is stored. If it throws, the pairing stays
            // stored and the next poll tries again.
            applyConfiguration(response.body().bytes());
            synchronized (LOCK) {
                SystemSettings.setCloudTrustedOrigin(getOrigin(pairing.serverUrl));
                SystemSettings.setCloudPairing(null);
                lastStatus = Status.PAIRED;
            }
            // The reload happens only after the origin, the cleared pairing and PAIRED are all
            // stored.
            PlatformDependentFactory.reloadApp();
            return true;
        }
    }

    private static void applyConfiguration(byte[] configurationXml) throws IOException {
        RestoreService.importFromXml(new ByteArrayInputStream(configurationXml), ConfigImportType.KEEP);
        // The import must have set an MQTT server address; otherwise the pairing counts as failed
        // and stays pending.
        if (StringUtils.isEmpty(UserSettings.MQTT_SERVER_ADDRESS.getString())) {
            throw new IOException("Configuration from the server didn't contain cloud connection settings");
        }
    }

    /**
     * True when the player is connected to a cloud server ("origin" of the server is trusted).
     */
    public static boolean isPaired() {
        // Both are needed: an origin left over without an MQTT address, or an address without an
        // origin, counts as not paired.
        return SystemSettings.getCloudTrustedOrigin() != null && !StringUtils.isEmpty(UserSettings.MQTT_SERVER_ADDRESS.getString());
    }

    /**
     * Only the "origin" of the paired cloud server is trusted, not the full URL.
     */
    public static boolean isTrustedCloudUrl(String url) {
        String trustedOrigin = SystemSettings.getCloudTrustedOrigin();
        if (trustedOrigin == null || StringUtils.isEmpty(UserSettings.MQTT_SERVER_ADDRESS.getString())) {
            return false;
        }
        // Comparing origins ignores path and query, so any URL on the same scheme, host and port
        // is trusted.
        return trustedOrigin.equals(getOrigin(url));
    }

    /**
     * @return origin of the given URL or null
     */
    static String getOrigin(String url) {
        HttpUrl httpUrl = url != null ? HttpUrl.parse(url) : null;
        if (httpUrl == null) {
            return null;
        }
        // HttpUrl supplies the scheme's default port when none is given, so a URL with no port and
        // the same URL with ":443" under https give the same origin.
        return httpUrl.scheme() + "://" + httpUrl.host().toLowerCase(Locale.US) + ":" + httpUrl.port();
    }

    private static long getPollingInterval(PendingPairing pairing) {
        // For example, an age of 20 minutes falls below two hours, so the interval is 30 s. Under
        // 15 minutes it is 5 s, and past two hours it is 2 minutes.
        long age = System.currentTimeMillis() - pairing.started;
        if (age < 15 * 60_000) {
            return 5_000;
        } else if (age < 2 * 60 * 60_000) {
            return 30_000;
        } else {
            return 120_000;
        }
    }

    /**
     * Returns ": " plus the server's message, or an empty string when the body isn't JSON or has
     * no message field.
     */
    private static String getErrorMessage(String body) {
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            if (!json.has("message")) {
                return "";
            }
            return ": " + json.get("message").getAsString();
        } catch (RuntimeException ex) {
            return "";
        }
    }

    /**
     * Gson writes these private fields into SystemSettings. The secret is stored there but has no
     * getter.
     */
    public static class PendingPairing {
        private String serverUrl;
        private String code;
        private String secret;
        private String verificationUrl;
        private long started;
        private long expiration;

        public String getServerUrl() {
            return serverUrl;
        }

        public String getCode() {
            return code;
        }

        public String getVerificationUrl() {
            return verificationUrl;
        }

        public long getExpiration() {
            return expiration;
        }

        /**
         * @return QR code with the verification URL
         */
        public String getQrCode(int size) {
            // The QR code encodes the verification URL, the page where the user confirms the code.
            return PlatformDependentFactory.getQrCode(verificationUrl, size);
        }
    }
}
