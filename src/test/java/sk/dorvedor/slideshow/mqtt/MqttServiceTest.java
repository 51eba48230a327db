package sk.dorvedor.slideshow.mqtt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactoryImpl;
import sk.dorvedor.slideshow.TestPlatform;
import sk.dorvedor.slideshow.item.ItemCounter;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.SendInfoUtils;

/**
 * MqttService and the senders of the network timer against a mosquitto started here on 127.0.0.1,
 * read back by a Paho subscriber.
 */
class MqttServiceTest {

    private static final String MOSQUITTO = "/usr/sbin/mosquitto";
    private static final String PREFIX = "test/p1/";
    private static final Logger APP_LOG = LoggerFactory.getLogger("sk.dorvedor.slideshow.test.Storage");

    @TempDir
    static Path dataFolder;

    private static Process broker;
    private static String brokerAddress;
    private static MqttClient subscriber;
    private static final BlockingQueue<String[]> received = new LinkedBlockingQueue<>();

    @BeforeAll
    static void startBrokerAndPlayer() throws Exception {
        Assumptions.assumeTrue(new File(MOSQUITTO).canExecute(), "mosquitto is not installed");
        FileConstants.MAIN_PATH = dataFolder + "/";
        FileConstants.INTERNAL_PATH = dataFolder.resolve("internal") + "/";
        FileConstants.setFileConstants();

        int port = freePort();
        Path config = dataFolder.resolve("mosquitto.conf");
        Files.writeString(config, "listener " + port + " 127.0.0.1\nallow_anonymous true\n");
        broker = new ProcessBuilder(MOSQUITTO, "-c", config.toString()).redirectErrorStream(true)
                .redirectOutput(dataFolder.resolve("mosquitto.log").toFile()).start();
        waitFor(() -> canConnect(port), "mosquitto listening");
        brokerAddress = "127.0.0.1:" + port;

        subscriber = new MqttClient("tcp://" + brokerAddress, "test-subscriber", new MemoryPersistence());
        subscriber.connect();
        subscriber.subscribe(PREFIX + "#", 1, (topic, message) -> received.add(new String[]{
                topic.substring(PREFIX.length()), new String(message.getPayload(), StandardCharsets.UTF_8)}));

        TestPlatform.shippedLogging(true);

        UserSettings.DEVICE_NAME.setValue("Lobby screen");
        UserSettings.DEVICE_TOKEN.setValue("token-1");
        UserSettings.MQTT_TOPIC_PREFIX.setValue("test/p1");
        UserSettings.MQTT_REPORT_DATA.setValue("true");
        UserSettings.MQTT_REPORT_STATISTICS.setValue("true");
        connectPlayer();
    }

    @AfterAll
    static void stopAll() throws Exception {
        MqttService.stop();
        TestPlatform.shippedLogging(false);
        if (subscriber != null) {
            subscriber.disconnect();
            subscriber.close();
        }
        if (broker != null) {
            broker.destroy();
            broker.waitFor(5, TimeUnit.SECONDS);
        }
        for (UserSettings setting : new UserSettings[]{UserSettings.DEVICE_NAME, UserSettings.DEVICE_TOKEN,
                UserSettings.MQTT_SERVER_ADDRESS, UserSettings.MQTT_TOPIC_PREFIX, UserSettings.MQTT_REPORT_DATA, UserSettings.MQTT_REPORT_STATISTICS}) {
            setting.setValue(null);
        }
        TestPlatform.setFactory(null);
    }

    @BeforeEach
    void forgetEarlierMessages() {
        received.clear();
    }

    @Test
    void deviceInfoAndDailyInfoArePublishedOnTheirTopics() throws Exception {
        assertEquals(MqttService.STATE_CONNECTED, MqttService.getState());

        assertTrue(MqttService.sendDeviceInfo());
        JsonObject info = json(next("info")).getAsJsonObject();
        assertEquals("Lobby screen", info.get("deviceName").getAsString());
        assertTrue(info.get("time").getAsLong() > 0);

        SendInfoUtils.sendInfo();
        JsonObject daily = json(next("daily")).getAsJsonObject();
        assertEquals("Lobby screen", daily.get("deviceName").getAsString());
        assertEquals(System.getProperty("java.version"), daily.get("javaVersion").getAsString());

        // Without device data reporting the daily info is not sent: the next message is the info.
        UserSettings.MQTT_REPORT_DATA.setValue("false");
        try {
            SendInfoUtils.sendInfo();
            MqttService.sendDeviceInfo();
            assertEquals("info", nextMessage()[0]);
        } finally {
            UserSettings.MQTT_REPORT_DATA.setValue("true");
        }
    }

    @Test
    void playStatisticsAndErrorLogArePublishedOnce() throws Exception {
        Files.writeString(Path.of(FileConstants.ITEM_COUNTER_FILE), "not json\n");
        ItemCounter.addItem("welcome.jpg", null);
        ItemCounter.addItem("promo.mp4", "detail");
        ItemCounter.finishLastItem();
        ItemCounter.sendStatistics();
        JsonArray statistics = json(next("statistics")).getAsJsonArray();
        assertEquals(2, statistics.size());
        assertEquals("welcome.jpg", statistics.get(0).getAsJsonObject().get("item").getAsString());
        assertEquals("promo.mp4", statistics.get(1).getAsJsonObject().get("item").getAsString());

        // ItemCounter logged the saved line it could not parse
        ErrorLogSender.send();
        JsonObject event = findEvent(json(next("errors")).getAsJsonArray(), "Can't parse statistics from temporary statistics file, line: 'not json'");
        assertEquals("ERROR", event.get("level").getAsString());
        assertEquals(ItemCounter.class.getName(), event.get("logger").getAsString());
        assertTrue(event.get("exception").getAsString().contains("JsonSyntaxException"), event.toString());
        assertTrue(event.get("fingerprint").getAsString().matches("[0-9a-f]{40}"));
        assertFalse(event.get("summary").getAsBoolean());

        // Sent segments are deleted, so a second run sends nothing.
        ErrorLogSender.send();
        MqttService.sendDeviceInfo();
        assertEquals("info", nextMessage()[0]);
    }

    @Test
    void refusedConnectionIsReportedAsStateAndDataWaitsForTheReconnect() throws Exception {
        try {
            UserSettings.MQTT_SERVER_ADDRESS.setValue("127.0.0.1:" + freePort());
            MqttService.start();
            // The running connection is closed first and announces it.
            assertEquals("offline", next("status"));
            waitFor(() -> MqttService.getState().startsWith(MqttService.STATE_ERROR_PREFIX), "error state");
            assertTrue(MqttService.getState().contains("Connection refused"), MqttService.getState());
            assertFalse(MqttService.sendDeviceInfo());

            ItemCounter.addItem("offline.jpg", null);
            ItemCounter.finishLastItem();
            ItemCounter.sendStatistics();
            assertTrue(new File(FileConstants.ITEM_COUNTER_FILE).length() > 0);
            APP_LOG.error("Playback failed while offline");
            ErrorLogSender.send();

            UserSettings.MQTT_SERVER_ADDRESS.setValue("foo://127.0.0.1:1");
            MqttService.start();
            assertTrue(MqttService.getState().startsWith(MqttService.STATE_ERROR_PREFIX), MqttService.getState());
        } finally {
            connectPlayer();
        }
        received.clear();

        ItemCounter.addItem("online.jpg", null);
        ItemCounter.finishLastItem();
        ItemCounter.sendStatistics();
        assertEquals("online.jpg", item(next("statistics")));
        assertEquals("offline.jpg", item(next("statistics")));
        assertFalse(new File(FileConstants.ITEM_COUNTER_FILE).exists());
        ErrorLogSender.send();
        assertNotNull(findEvent(json(next("errors")).getAsJsonArray(), "Playback failed while offline"));
    }

    @Test
    void commandOnTheCommandTopicIsAnsweredOnTheResponseTopic() throws Exception {
        TestPlatform.setFactory(new PlatformDependentFactoryImpl());
        try {
            command("{\"command\": \"layout/clear\"}");
            JsonObject done = json(next("responses")).getAsJsonObject();
            assertEquals("layout/clear", done.get("command").getAsString());
            assertTrue(done.get("success").getAsBoolean());

            command("{\"command\": \"fly\", \"params\": {\"zoneName\": \"Main zone\"}}");
            JsonObject unknown = json(next("responses")).getAsJsonObject();
            assertEquals("fly", unknown.get("command").getAsString());
            assertFalse(unknown.get("success").getAsBoolean());
            assertEquals("BAD_REQUEST", unknown.get("errorCode").getAsString());
            assertTrue(unknown.get("errorMessage").getAsString().contains("fly"));

            command("not json");
            JsonObject invalid = json(next("responses")).getAsJsonObject();
            assertEquals("BAD_REQUEST", invalid.get("errorCode").getAsString());
            assertEquals("Invalid command message", invalid.get("errorMessage").getAsString());
        } finally {
            TestPlatform.setFactory(null);
        }
    }

    private static void connectPlayer() throws Exception {
        UserSettings.MQTT_SERVER_ADDRESS.setValue(brokerAddress);
        MqttService.start();
        waitFor(() -> MqttService.STATE_CONNECTED.equals(MqttService.getState()), "connected");
    }

    private static void command(String payload) throws Exception {
        subscriber.publish(PREFIX + MqttService.TOPIC_COMMANDS, payload.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    private static String[] nextMessage() throws InterruptedException {
        String[] message = received.poll(5, TimeUnit.SECONDS);
        assertNotNull(message, "no message within 5 s");
        return message;
    }

    /**
     * Payload of the next message on the subtopic; messages on other topics before it are skipped.
     */
    private static String next(String subtopic) throws InterruptedException {
        while (true) {
            String[] message = nextMessage();
            if (message[0].equals(subtopic)) {
                return message[1];
            }
        }
    }

    private static JsonElement json(String payload) {
        return JsonParser.parseString(payload);
    }

    private static String item(String statisticsPayload) {
        JsonArray array = json(statisticsPayload).getAsJsonArray();
        assertEquals(1, array.size());
        return array.get(0).getAsJsonObject().get("item").getAsString();
    }

    private static JsonObject findEvent(JsonArray events, String message) {
        for (JsonElement event : events) {
            if (message.equals(event.getAsJsonObject().get("message").getAsString())) {
                return event.getAsJsonObject();
            }
        }
        throw new AssertionError("No error event '" + message + "' in " + events);
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static boolean canConnect(int port) {
        try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 8_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(50);
        }
    }
}
