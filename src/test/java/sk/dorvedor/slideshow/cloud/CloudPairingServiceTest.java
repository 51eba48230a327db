/*
 * Drives device pairing through CloudPairingPage as the /cloud page does, against a cloud server
 * started locally on loopback. The player starts pairing by posting a server URL. It then polls
 * the server on a thread named "CloudPairing" until the code is confirmed, forgotten or cancelled.
 * The tests read the outcome from the status JSON, the page HTML and the saved settings. The
 * server, its port and the reload counter are static and shared by every test. Each test gets a
 * fresh database, while cancel() and the cleared server address stop a pairing from one test
 * leaking into the next.
 */
package sk.dorvedor.slideshow.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloudserver.CloudServerStandIn;

import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD.Method;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.Initializer;
import sk.dorvedor.slideshow.PlatformDependentFactoryImpl;
import sk.dorvedor.slideshow.TestPlatform;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.http.page.CloudPairingPage;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Pairing as the /cloud page drives it, against the cloud server stand-in on 127.0.0.1.
 */
class CloudPairingServiceTest {

    /**
     * The MQTT address that the local server hands out on pairing; the test expects to find it
     * saved in the player settings.
     */
    private static final String MQTT_ADDRESS = "tcp://127.0.0.1:1883";
    private static final AtomicInteger reloads = new AtomicInteger();

    private static CloudServerStandIn cloud;
    /**
     * Kept so that codeForgottenByTheServerIsShownAsExpired can restart a server on the same port
     * the pending pairing polls.
     */
    private static int cloudPort;

    @TempDir
    Path dataFolder;

    @BeforeAll
    static void startCloudServer() throws Exception {
        // As the player's start does
        BuildInfo.setupUserAgent();
        Initializer.setLocalization();
        cloud = new CloudServerStandIn(MQTT_ADDRESS);
        // start returns the port the server listens on; the URL it reports (getUrl) is built on
        // that port.
        cloudPort = cloud.start(0);
        // The player reloads itself to apply a received configuration; here the reload is counted.
        TestPlatform.setFactory(new PlatformDependentFactoryImpl() {
            @Override
            protected void reloadAppInternal() {
                reloads.incrementAndGet();
            }
        });
    }

    @AfterAll
    static void stopCloudServer() {
        // Stops any polling thread before the server goes away, so no poll runs against a stopped
        // server.
        CloudPairingService.cancel();
        cloud.stop();
        TestPlatform.setFactory(null);
        // Pairing writes these settings, so they are cleared to keep a paired player from leaking
        // into other test classes.
        for (UserSettings setting : new UserSettings[]{UserSettings.MQTT_SERVER_ADDRESS, UserSettings.MQTT_TOPIC_PREFIX,
                UserSettings.DEVICE_TOKEN}) {
            setting.setValue(null);
        }
    }

    @BeforeEach
    void freshPlayer() throws Exception {
        // Each test gets its own data folder and database, so nothing a pairing saved survives
        // into the next test.
        FileConstants.MAIN_PATH = dataFolder + "/";
        FileConstants.INTERNAL_PATH = dataFolder.resolve("internal") + "/";
        FileConstants.setFileConstants();
        DatabaseManager.loadDatabase();
        // Together with cancel() below, this leaves every test starting from state NONE with no
        // saved server.
        UserSettings.MQTT_SERVER_ADDRESS.setValue(null);
        CloudPairingService.cancel();
        reloads.set(0);
    }

    @AfterEach
    void close() {
        DatabaseManager.closeDatabase();
    }

    @Test
    void confirmedCodeAppliesTheServersConnectionSettingsAndReloads() throws Exception {
        // The typed URL ends with a slash, yet the pending pairing stores it without one: the
        // verification URL is built from the trimmed URL plus "/player/pairing?code=".
        assertEquals("redirect:/cloud", post("start", cloud.getUrl() + "/"));
        assertEquals("PENDING", state());
        CloudPairingService.PendingPairing pairing = CloudPairingService.getPending();
        assertEquals(cloud.getUrl(), pairing.getServerUrl());
        assertEquals(cloud.getUrl() + "/player/pairing?code=" + pairing.getCode(), pairing.getVerificationUrl());
        assertTrue(page().contains(pairing.getCode()));

        assertTrue(cloud.confirm(pairing.getCode()));
        // Confirmation reaches the player only through its polling thread, so the test waits for
        // the state to change.
        waitFor(() -> "PAIRED".equals(state()), "paired");

        assertEquals(MQTT_ADDRESS, UserSettings.MQTT_SERVER_ADDRESS.getString());
        String token = UserSettings.DEVICE_TOKEN.getString();
        // The topic prefix is built from the device token the server issued, as
        // "players/<token>/".
        assertEquals("players/" + token + "/", UserSettings.MQTT_TOPIC_PREFIX.getString());
        assertTrue(CloudPairingService.isPaired() && CloudPairingService.isJustPaired());
        // Only URLs under the paired server's own URL are trusted; the same host and port over
        // https is not.
        assertTrue(CloudPairingService.isTrustedCloudUrl(cloud.getUrl() + "/player/devices"));
        assertFalse(CloudPairingService.isTrustedCloudUrl("https://127.0.0.1:" + cloudPort + "/"));
        assertNull(CloudPairingService.getPending());
        // Applying the configuration asks the platform for exactly one reload, which the factory
        // from startCloudServer counts.
        waitFor(() -> reloads.get() == 1, "reload");
        assertTrue(page().contains("okBubble"));
    }

    @Test
    void cancelEndsThePendingPairingAndItsPolling() throws Exception {
        post("start", cloud.getUrl());
        assertEquals("PENDING", state());

        // cancel needs no server URL, and it answers with the same redirect back to /cloud as
        // start does.
        assertEquals("redirect:/cloud", post("cancel", null));
        assertEquals("NONE", state());
        assertNull(CloudPairingService.getPending());
        // Polling has stopped once no thread named "CloudPairing" is left.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "CloudPairing".equals(t.getName())),
                "polling stopped");
        assertFalse(CloudPairingService.isPaired());
    }

    @Test
    void codeForgottenByTheServerIsShownAsExpired() throws Exception {
        post("start", cloud.getUrl());
        // Restarted once the first poll is answered, so no poll meets the stopped server.
        waitFor(() -> Thread.getAllStackTraces().entrySet().stream()
                .anyMatch(e -> "CloudPairing".equals(e.getKey().getName()) && Arrays.stream(e.getValue())
                        .anyMatch(f -> "java.lang.Thread".equals(f.getClassName()) && "sleep".equals(f.getMethodName()))),
                "first poll answered");
        // A restarted server no longer knows the secret and answers the next poll with 404.
        cloud.stop();
        // The new server listens on the old port, so the next poll reaches it, and it doesn't know
        // the pending code.
        cloud = new CloudServerStandIn(MQTT_ADDRESS);
        cloud.start(cloudPort);

        waitFor(() -> "EXPIRED".equals(state()), "expired");
        assertNull(CloudPairingService.getPending());
        assertTrue(page().contains("warningBubble"));
        // An expired pairing must not reload the player.
        assertEquals(0, reloads.get());
    }

    @Test
    void failedStartIsShownOnThePageWithTheTypedUrl() {
        // A path the server doesn't serve makes the start request fail with 404, and the page must
        // keep the URL as it was typed.
        String typed = cloud.getUrl() + "/nothing-here";
        String page = post("start", typed);
        assertTrue(page.contains("Server returned 404"), page);
        assertTrue(page.contains(typed));
        // A value that isn't a usable URL fails before any request is sent, with its own message;
        // neither failure leaves a pairing pending.
        assertTrue(post("start", " / ").contains("Invalid server URL"));
        assertEquals("NONE", state());
    }

    /**
     * Builds the POST parameters the /cloud form sends and returns what the page renders, which is
     * either HTML or a redirect such as "redirect:/cloud".
     */
    private static String post(String action, String serverUrl) {
        Map<String, String> params = new HashMap<>();
        params.put("action", action);
        params.put("serverUrl", serverUrl);
        return new CloudPairingPage(Method.POST, params).getPage();
    }

    private static String page() {
        return new CloudPairingPage(Method.GET, new HashMap<>()).getPage();
    }

    /**
     * State as /ajax/cloud_status reports it to the page.
     */
    private static String state() {
        return JsonParser.parseString(CloudPairingPage.getStatusJson()).getAsJsonObject().get("state").getAsString();
    }

    /**
     * Checks the condition every 50 ms for up to 8 seconds, then fails the test with a message
     * naming what it waited for.
     */
    private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 8_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(50);
        }
    }
}
