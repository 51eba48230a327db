/*
 * Integration test over loopback in which both players run in one JVM and share the static
 * settings, the temporary data folder and a FakePlatform that records the commands it runs. Setup
 * starts both servers with the same group code, plants player A in CommunicationService through
 * reflection, then feeds B's address to A's discovery callback and polls until each side counts
 * the other. The tests share these two servers and rely on their @Order: later ones assume the
 * peers found at setup, and the last one turns communication off.
 */
package sk.dorvedor.slideshow.communication;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.goterl.lazysodium.LazySodiumJava;
import com.goterl.lazysodium.SodiumJava;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import sk.dorvedor.slideshow.FakePlatform;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.communication.address.IPv4Address;
import sk.dorvedor.slideshow.communication.payload.PuncturePayload;
import sk.dorvedor.slideshow.communication.payload.PunctureRequestPayload;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Two players of one group on loopback: player A is the one CommunicationService runs (the
 * facade the web administration calls), player B a second Ipv8CommunicationServer with its own key
 * and port. A hears of B as the multicast discovery would tell it, then they list each other,
 * pass commands and answers and tunnel HTTP to B's web administration.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommunicationLoopbackTest {

    /**
     * The group code both players start with; a player started with another code is not admitted,
     * as playerOfAnotherGroupIsNotListed checks.
     */
    private static final String CODE = "group-code-1234";

    @TempDir
    static Path dataFolder;
    private static FakePlatform platform;
    private static Ipv8CommunicationServer a;
    private static Ipv8CommunicationServer b;
    private static String midA;
    private static String midB;

    @BeforeAll
    static void twoPlayersFindEachOther() throws Exception {
        FileConstants.MAIN_PATH = dataFolder + "/";
        FileConstants.INTERNAL_PATH = dataFolder.resolve("internal") + "/";
        FileConstants.setFileConstants();
        platform = FakePlatform.install();
        // Set before any server starts.
        IPv8.LAZY_SODIUM_INSTANCE = new LazySodiumJava(new SodiumJava());
        SystemSettings.setInternalPassword("0123456789abcdef");
        // trackers are outside this machine
        UserSettings.COMMUNICATION_TRACKER_ENABLED.setValue(false);
        UserSettings.COMMUNICATION_SERVER_CODE.setValue(CODE);

        a = startPlayer(CODE);
        b = startPlayer(CODE);
        midA = a.getDeviceMid();
        midB = b.getDeviceMid();
        // CommunicationService.start would also start the multicast discovery, which needs a
        // multicast group off this machine; A is set as the server it runs instead
        Field running = CommunicationService.class.getDeclaredField("ipv8Instance");
        running.setAccessible(true);
        running.set(null, a);

        // Only A is told about B; waiting for both counts to reach 1 shows that B learns of A from
        // A's contact.
        a.getDeviceDiscoveredConsumer().accept("127.0.0.1", b.getIpv8Port());
        waitFor(() -> a.getDeviceCount() == 1 && b.getDeviceCount() == 1);
    }

    @AfterAll
    static void stopAll() {
        TunnelHttpServer.stopServer();
        HttpServer.stopServer();
        CommunicationService.stop();
        if (b != null) {
            b.stop();
        }
        if (platform != null) {
            platform.uninstall();
        }
    }

    @Test
    @Order(1)
    void playersListEachOtherWithTheirRoundTrip() throws Exception {
        List<DeviceInfo> devices = CommunicationService.getDevices();
        // Two entries, because getDevices lists the own device too, as the assertion on midA below
        // checks.
        assertEquals(2, devices.size());
        DeviceInfo other = devices.stream().filter(d -> midB.equals(d.getDeviceMid())).findAny().orElseThrow();
        assertEquals(UserSettings.DEVICE_NAME.getString(), other.getDeviceName());
        // The address text begins with the loopback address followed by a space.
        assertTrue(other.getIpAddress().startsWith("127.0.0.1 "), other.getIpAddress());
        assertTrue(other.getLastContact() > 0);
        assertTrue(devices.stream().anyMatch(d -> midA.equals(d.getDeviceMid())));
        assertTrue(b.getDevices().stream().anyMatch(d -> midA.equals(d.getDeviceMid())));

        // The round trip is null until a ping is answered, so the wait polls for a device that has
        // one.
        a.getCommunity().sendPing(a.getCommunity().getNetwork().getPeerByMid(midB));
        waitFor(() -> CommunicationService.getDevices().stream().anyMatch(d -> d.getRoundTrip() != null));
    }

    @Test
    @Order(2)
    void playerOfAnotherGroupIsNotListed() throws Exception {
        Ipv8CommunicationServer stranger = startPlayer("another-group-code");
        try {
            stranger.getDeviceDiscoveredConsumer().accept("127.0.0.1", b.getIpv8Port());
            // A fixed pause rather than waitFor, since the assertion is that nothing happens.
            Thread.sleep(500);
            // B still counts only A, and the stranger counts nobody.
            assertEquals(1, b.getDeviceCount());
            assertEquals(0, stranger.getDeviceCount());
        } finally {
            stranger.stop();
        }
    }

    @Test
    @Order(3)
    void commandRunsOnTheDevicesItIsSentTo() throws Exception {
        // Each run of the command leaves two entries in calls, the first carrying the v parameter.
        platform.calls.clear();
        assertTrue(CommunicationService.sendCommand(List.of(midB), "beep", Map.of("v", "1")));
        waitFor(() -> platform.calls.size() >= 2);
        // Both players share one FakePlatform, so the single pair recorded here comes from B's
        // run.
        assertEquals(List.of("beep 1", "beep"), platform.calls);

        // the own device runs it at once, the other one when the packet arrives
        platform.calls.clear();
        CommunicationService.sendCommand(List.of(midA, midB), "beep", Map.of("v", "2"));
        waitFor(() -> platform.calls.size() >= 4);
        // Four entries: the same pair once per target.
        assertEquals(List.of("beep 2", "beep", "beep 2", "beep"), platform.calls);
    }

    @Test
    @Order(4)
    void commandWithResponseReturnsTheOthersAnswer() {
        // a screenshot is bigger than one datagram, so the answer comes back over UDT
        byte[] picture = new byte[6000];
        // Seed 1 gives the same bytes on every run.
        new Random(1).nextBytes(picture);
        platform.screenshot = picture;
        try {
            // The answer is JSON whose data field holds the picture in Base64.
            String answer = CommunicationService.sendCommandWithResponse(midB, "screenshot", Map.of());
            byte[] data = Base64.getDecoder().decode(
                    JsonParser.parseString(answer).getAsJsonObject().get("data").getAsString());
            assertArrayEquals(picture, data);
        } finally {
            platform.screenshot = null;
        }
        // a failed command answers with an empty response, an unknown device with none
        assertEquals("", CommunicationService.sendCommandWithResponse(midB, "screenshot", Map.of()));
        assertNull(CommunicationService.sendCommandWithResponse("00" + midB.substring(2), "beep", Map.of()));
    }

    @Test
    @Order(5)
    void tunnelBringsTheOtherPlayersWebAdministration() throws Exception {
        HttpServer.startServer(false);
        // HttpServer runs in this JVM, where B also runs; the returned local port forwards
        // requests through the tunnel to B.
        int port = TunnelHttpServer.startServer(midB);
        byte[] script;
        try (InputStream in = HttpServer.class.getClassLoader().getResourceAsStream("web/script.min.js")) {
            script = in.readAllBytes();
        }

        HttpURLConnection first = open(port, "/web/script.min.js");
        assertEquals(200, first.getResponseCode());
        // The body must match the resource byte for byte, so nothing is lost or altered in the
        // tunnel.
        assertArrayEquals(script, first.getInputStream().readAllBytes());
        // the next request goes through the same kept-alive tunnel, to a page that needs a login
        HttpURLConnection second = open(port, "/playlists?x=1");
        // The login redirect carries the original path and query URL-encoded: /playlists?x=1
        // becomes %2Fplaylists%3Fx%3D1.
        assertEquals("/login?redirect=%2Fplaylists%3Fx%3D1", second.getHeaderField("Location"));
        second.disconnect();
    }

    @Test
    @Order(6)
    void trackersPunctureRequestIsAnsweredWithAPuncture() throws Exception {
        try (DatagramSocket other = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            other.setSoTimeout(5000);
            // The request names the test socket as both addresses, so the puncture is sent back to
            // it.
            IPv4Address address = new IPv4Address("127.0.0.1", other.getLocalPort());
            byte[] payload = new PunctureRequestPayload(address, address).serialize();
            // A 21-byte header, whose first byte is the message type and whose other bytes stay
            // zero, followed by the serialized payload.
            byte[] packet = new byte[21 + payload.length];
            packet[0] = (byte) PunctureRequestPayload.TYPE;
            System.arraycopy(payload, 0, packet, 21, payload.length);
            other.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), a.getIpv8Port()));

            DatagramPacket puncture = new DatagramPacket(new byte[100], 100);
            other.receive(puncture);
            // The type byte is masked with 0xFF so a type above 127 compares as unsigned.
            assertEquals(PuncturePayload.TYPE, puncture.getData()[0] & 0xFF);
        }
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void emptyServerCodeTurnsCommunicationOff() throws Exception {
        int port = a.getIpv8Port();
        // With an empty code, start stops the server instead of starting it.
        UserSettings.COMMUNICATION_SERVER_CODE.setValue("");
        CommunicationService.start();
        assertFalse(a.isRunning());
        // the UDP port is given back (once the receiving thread has left the closed socket)
        waitFor(() -> {
            // Binding the same port succeeds only once A's socket has released it; the probe
            // closes again at once.
            try (DatagramSocket probe = new DatagramSocket(port)) {
                return true;
            } catch (SocketException ex) {
                return false;
            }
        });
        assertTrue(CommunicationService.getDevices().isEmpty());
        assertNull(CommunicationService.sendCommandWithResponse(midB, "beep", Map.of()));
    }

    private static Ipv8CommunicationServer startPlayer(String code) throws Exception {
        // each player makes and keeps its own key
        SystemSettings.setPrivateKey(null);
        Ipv8CommunicationServer server = new Ipv8CommunicationServer(code);
        server.start();
        return server;
    }

    private static HttpURLConnection open(int port, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Redirects are not followed so a test can read the Location header; reads give up after
        // 10 s.
        connection.setInstanceFollowRedirects(false);
        connection.setReadTimeout(10_000);
        return connection;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 times at 50 ms, about 5 s, then checks once more so a timeout fails
        // with "timed out".
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }
}
