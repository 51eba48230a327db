/*
 * Keeps one Paho MQTT client per start, sends player data through it and runs broker commands
 * through the device API. start builds the client from the settings, and a daemon thread then
 * connects it, retrying every minute until the first connect works; after that Paho reconnects by
 * itself and Callback reruns onConnected. Command messages pass from the client's thread to a
 * single daemon executor, which runs processCommand and publishes the response. start and stop
 * change the shared static fields under LOCK, and each background path compares its own client
 * with the current one, so work from a stopped client is dropped.
 */
package sk.dorvedor.slideshow.mqtt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.JsonUtils;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.api.MqttResponse;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.exception.ApiException;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.item.ItemCounter;
import sk.dorvedor.slideshow.item.ItemStatistic;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.layout.ScreenLayoutWrapper;
import sk.dorvedor.slideshow.playlist.PlaylistWrapper;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.NetworkFormatterUtils;

/**
 * Connection of the player to an MQTT broker, set by the MQTT_* user settings. The player reports
 * on topics under MQTT_TOPIC_PREFIX and takes commands for the device API:
 * <ul>
 * <li>{@value #TOPIC_STATUS}: "online" or "offline", retained; "offline" is also the last will</li>
 * <li>{@value #TOPIC_INFO}: device info (JSON object), retained</li>
 * <li>{@value #TOPIC_STATISTICS}: play statistics (JSON array of item statistics)</li>
 * <li>{@value #TOPIC_ERRORS}: error log (JSON array of error events), see {@link ErrorLogSender}</li>
 * <li>{@value #TOPIC_DAILY}: daily info package, see {@link sk.dorvedor.slideshow.utils.SendInfoUtils}</li>
 * <li>{@value #TOPIC_COMMANDS}: subscribed; a command is a JSON object
 * {"command": "next", "params": {"zoneName": "Main zone"}}</li>
 * <li>{@value #TOPIC_RESPONSES}: the {@link MqttResponse} to each command</li>
 * </ul>
 * The state ({@link #getState()}) is one of the STATE_ constants, or {@value #STATE_ERROR_PREFIX}
 * followed by the reason why the broker can't be reached.
 */
public final class MqttService {

    private static final Logger LOG = LoggerFactory.getLogger(MqttService.class);

    public static final String STATE_DISABLED = "DISABLED";
    public static final String STATE_CONNECTING = "CONNECTING";
    public static final String STATE_CONNECTED = "CONNECTED";
    public static final String STATE_DISCONNECTED = "DISCONNECTED";
    /**
     * Error states are this prefix plus the text from toErrorState, so an error state matches the
     * prefix by startsWith and never equals a constant.
     */
    public static final String STATE_ERROR_PREFIX = "ERROR_";

    /**
     * Subtopics; every topic in use is topicPrefix plus one of these, e.g. prefix "players/p1/"
     * gives "players/p1/status".
     */
    public static final String TOPIC_STATUS = "status";
    public static final String TOPIC_INFO = "info";
    public static final String TOPIC_STATISTICS = "statistics";
    public static final String TOPIC_ERRORS = "errors";
    public static final String TOPIC_DAILY = "daily";
    public static final String TOPIC_COMMANDS = "commands";
    public static final String TOPIC_RESPONSES = "responses";

    /**
     * Payloads of the retained status topic: onConnected publishes ONLINE, and stopInternal and
     * the last will publish OFFLINE.
     */
    private static final String ONLINE = "online";
    private static final String OFFLINE = "offline";
    /**
     * QoS 1 (at least once) for every publish, the subscription and the will, so a command can
     * arrive twice and be run twice.
     */
    private static final int QOS = 1;
    /**
     * Seconds to wait for the broker's answer to a connect.
     */
    private static final int CONNECTION_TIMEOUT = 10;
    /**
     * Seconds between keep-alive pings; a broker that hears nothing for one and a half times this
     * drops the client and publishes the will.
     */
    private static final int KEEP_ALIVE_INTERVAL = 60;
    /**
     * Longest wait for a publish or subscribe to be confirmed, in milliseconds.
     */
    private static final long TIME_TO_WAIT = 20_000;
    /**
     * Wait between failed first connects, in milliseconds. After the first connect the client
     * reconnects by itself.
     */
    private static final long RETRY_DELAY = 60_000;

    /**
     * Serialises start and stop, so two restarts can't interleave their teardown and setup.
     * Background threads never take it.
     */
    private static final Object LOCK = new Object();

    /**
     * Changed under LOCK; null while stopped.
     */
    private static volatile MqttClient client;
    /**
     * Only touched under LOCK; stopInternal interrupts it to end the retry sleep.
     */
    private static Thread connectThread;
    /**
     * Volatile because Callback.submit reads it without LOCK; with one thread, commands run one at
     * a time in arrival order.
     */
    private static volatile ExecutorService commandExecutor;
    /**
     * Set by start before the connect options are built, because the will topic uses it;
     * stopInternal runs before it changes, so "offline" goes to the old prefix.
     */
    private static volatile String topicPrefix = "";
    /**
     * Written from start, stop, the connect thread, onConnected and connectionLost; the client
     * checks around those writes keep a replaced client from overwriting the state of the newer
     * one.
     */
    private static volatile String state = STATE_DISABLED;

    private MqttService() {
    }

    /**
     * Connects to the broker of the settings in the background. A running connection is closed
     * first, so this also applies changed settings. Without a server address nothing is started.
     * An invalid address is reported as the state.
     */
    public static void start() {
        synchronized (LOCK) {
            // Closing first releases the old client and its threads; settings changed since the
            // last start only take effect through this restart.
            stopInternal();
            String address = UserSettings.MQTT_SERVER_ADDRESS.getString();
            // A blank address disables the service instead of failing, and no executor or thread
            // is created.
            if (StringUtils.isBlank(address)) {
                state = STATE_DISABLED;
                return;
            }
            // Must come before getConnectOptions, which puts the prefix into the will topic.
            topicPrefix = getTopicPrefix();
            MqttClient newClient;
            try {
                // MemoryPersistence keeps in-flight QoS 1 messages only in memory, so they are
                // lost on restart; a URI the client doesn't accept throws here and is caught
                // below.
                newClient = new MqttClient(getServerUri(address.trim()), getClientId(), new MemoryPersistence());
                newClient.setTimeToWait(TIME_TO_WAIT);
            } catch (MqttException | IllegalArgumentException ex) {
                LOG.warn("Invalid MQTT server address '{}': {}", address, ex.toString());
                state = toErrorState(ex);
                return;
            }
            // The callback is bound to this client, so events that arrive from it after a restart
            // are recognised as stale.
            newClient.setCallback(new Callback(newClient));
            // Assigned before the connect thread starts, because connect loops only while client
            // is its target.
            client = newClient;
            // Created anew at every start, because stopInternal shuts the previous executor down
            // for good.
            commandExecutor = Executors.newSingleThreadExecutor(new BasicThreadFactory.Builder()
                    .namingPattern("MqttCommand").daemon(true).build());
            state = STATE_CONNECTING;
            MqttConnectOptions options = getConnectOptions();
            // The blocking first connect runs off the caller's thread, as a daemon so it never
            // keeps the JVM alive.
            connectThread = new Thread(() -> connect(newClient, options), "MqttConnect");
            connectThread.setDaemon(true);
            connectThread.start();
        }
    }

    /**
     * Publishes "offline" and closes the connection.
     */
    public static void stop() {
        synchronized (LOCK) {
            stopInternal();
            // Set after stopInternal, so the state reads DISCONNECTED even when nothing was
            // running, unlike start, which may leave DISABLED.
            state = STATE_DISCONNECTED;
        }
    }

    /**
     * @return the connection state, for example "CONNECTED" or "ERROR_Unable to connect to server"
     */
    public static String getState() {
        return state;
    }

    /**
     * Needs both Paho's connection state and STATE_CONNECTED, so it stays false between the socket
     * connect and the end of onConnected's subscribe.
     */
    public static boolean isConnected() {
        MqttClient current = client;
        return current != null && current.isConnected() && STATE_CONNECTED.equals(state);
    }

    /**
     * Publishes the device info (retained), when connected.
     *
     * @return true when the broker took it
     */
    public static boolean sendDeviceInfo() {
        // The state check also keeps device info from going out before the command subscription
        // and the online status.
        if (!isConnected()) {
            return false;
        }
        // getDeviceInfo reads many parts of the player, and a failure there must not reach the
        // caller; retained, so a later subscriber gets the last info at once.
        try {
            return publish(TOPIC_INFO, getDeviceInfo().toString(), true);
        } catch (RuntimeException ex) {
            LOG.warn("Can't send device info", ex);
            return false;
        }
    }

    /**
     * Publishes play statistics. An empty list has nothing to send and counts as sent.
     *
     * @return true when the broker took them, false when they have to be kept for later
     */
    public static boolean sendPlayStatistics(List<ItemStatistic> statistics) {
        if (statistics == null || statistics.isEmpty()) {
            return true;
        }
        // Unlike sendDeviceInfo, this only needs the client to be connected, not the CONNECTED
        // state.
        return publish(TOPIC_STATISTICS, JsonUtils.INSTANCE.toJson(statistics), false);
    }

    /**
     * Publishes a message with QoS 1 on the topic under the topic prefix and waits until the
     * broker confirms it.
     *
     * @param subtopic topic after the prefix, one of the TOPIC_ constants
     * @return false when not connected or the broker didn't confirm it
     */
    public static boolean publish(String subtopic, String payload, boolean retained) {
        // Read once into a local, since stop may clear the field between the check and the
        // publish.
        MqttClient current = client;
        if (current == null || !current.isConnected()) {
            return false;
        }
        try {
            // payload must not be null; it is sent as UTF-8 bytes.
            MqttMessage message = new MqttMessage(payload.getBytes(StandardCharsets.UTF_8));
            message.setQos(QOS);
            message.setRetained(retained);
            // MqttClient is synchronous: this blocks until the broker acknowledges or TIME_TO_WAIT
            // passes, and a timeout arrives as MqttException and gives false.
            current.publish(topicPrefix + subtopic, message);
            return true;
        } catch (MqttException ex) {
            LOG.warn("Can't publish to MQTT topic '{}': {}", topicPrefix + subtopic, ex.toString());
            return false;
        }
    }

    /**
     * Processes one command message with the device API. Never throws: an invalid message or a
     * failed command gives an error response.
     */
    static MqttResponse processCommand(String payload) {
        // Stays null until read, so a message without a readable command gets a BAD_REQUEST
        // response with a null command.
        String command = null;
        Map<String, String> params = new HashMap<>();
        try {
            // Text that isn't JSON, a JSON value that isn't an object, or a missing "command"
            // (json.get gives null) all throw RuntimeException and end in BAD_REQUEST.
            JsonObject json = JsonParser.parseString(payload).getAsJsonObject();
            command = json.get("command").getAsString();
            JsonElement paramsJson = json.get("params");
            // A missing params value, or one that isn't an object, is ignored and leaves the map
            // empty.
            if (paramsJson != null && paramsJson.isJsonObject()) {
                // Text values are passed as they are, other values as their JSON.
                for (Map.Entry<String, JsonElement> entry : paramsJson.getAsJsonObject().entrySet()) {
                    JsonElement value = entry.getValue();
                    // Example: {"zoneName": "Main", "count": 2, "ids": [1,2], "x": null} gives
                    // "Main", "2", "[1,2]" and a null value.
                    params.put(entry.getKey(), value.isJsonNull() ? null
                            : value.isJsonPrimitive() ? value.getAsString() : value.toString());
                }
            }
        } catch (RuntimeException ex) {
            LOG.warn("Invalid MQTT command message '{}': {}", payload, ex.toString());
            return new MqttResponse(command, ApiException.Type.BAD_REQUEST, "Invalid command message");
        }
        try {
            // The result goes into the response as it is; an ApiException keeps its type and
            // message, and any other failure becomes INTERNAL_SERVER_ERROR with the exception
            // text.
            Object result = PlatformDependentFactory.getApiService().process(command, params, true);
            return new MqttResponse(command, result);
        } catch (ApiException ex) {
            LOG.warn("Can't process MQTT command '{}': {}", command, ex.getMessage());
            return new MqttResponse(command, ex.getType(), ex.getMessage());
        } catch (RuntimeException ex) {
            LOG.warn("Can't process MQTT command '{}'", command, ex);
            return new MqttResponse(command, ApiException.Type.INTERNAL_SERVER_ERROR, ex.toString());
        }
    }

    /**
     * Tries the first connect until it succeeds or the service is stopped.
     */
    private static void connect(MqttClient target, MqttConnectOptions options) {
        // Ends when stopInternal interrupts the thread or a restart has replaced target.
        while (!Thread.currentThread().isInterrupted() && client == target) {
            try {
                LOG.info("Connecting to MQTT server '{}'", target.getServerURI());
                // Blocks for up to CONNECTION_TIMEOUT seconds.
                target.connect(options);
                onConnected(target);
                return;
            } catch (MqttException | RuntimeException ex) {
                // stopInternal closes the client, which can make a connect in progress fail; that
                // failure is not reported.
                if (client != target) {
                    return;
                }
                LOG.warn("Can't connect to MQTT server '{}', next try in {} s: {}", target.getServerURI(),
                        RETRY_DELAY / 1000, ex.toString());
                // The error state stays until a later try succeeds.
                state = toErrorState(ex);
            }
            try {
                // An interrupt from stopInternal during the sleep ends the thread at once.
                Thread.sleep(RETRY_DELAY);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    /**
     * Subscribes the command topic and announces the player. Runs after every connect, because the
     * session is clean and the broker forgets the subscription.
     */
    private static void onConnected(MqttClient target) {
        if (client != target) {
            return;
        }
        try {
            // Subscribing before the online status means a command sent after seeing "online" is
            // not missed.
            target.subscribe(topicPrefix + TOPIC_COMMANDS, QOS);
            // The retained "online" replaces the retained "offline" left by a will or an earlier
            // stop.
            target.publish(topicPrefix + TOPIC_STATUS, ONLINE.getBytes(StandardCharsets.UTF_8), QOS, true);
            // A stop or restart meanwhile owns the state.
            if (client == target) {
                state = STATE_CONNECTED;
                LOG.info("Connected to MQTT server '{}'", target.getCurrentServerURI());
            }
        } catch (MqttException ex) {
            if (client == target) {
                LOG.warn("Can't subscribe MQTT topic '{}': {}", topicPrefix + TOPIC_COMMANDS, ex.toString());
                state = toErrorState(ex);
            }
            return;
        }
        // Placed after the state is set, because sendDeviceInfo returns early unless isConnected.
        if (UserSettings.MQTT_REPORT_DATA.getBoolean()) {
            sendDeviceInfo();
        }
    }

    /**
     * Caller holds LOCK.
     */
    private static void stopInternal() {
        MqttClient current = client;
        // Cleared first, so the connect thread, onConnected and Callback see that their client is
        // no longer current and leave the state alone.
        client = null;
        if (connectThread != null) {
            // Wakes the connect thread from its retry sleep.
            connectThread.interrupt();
            connectThread = null;
        }
        if (commandExecutor != null) {
            // shutdownNow interrupts a running command and drops queued ones; later submits are
            // rejected.
            commandExecutor.shutdownNow();
            commandExecutor = null;
        }
        if (current == null) {
            return;
        }
        try {
            // topicPrefix is still the old one here, since start sets the new prefix only after
            // this call.
            if (current.isConnected()) {
                // Published explicitly because a normal disconnect doesn't make the broker send
                // the will.
                current.publish(topicPrefix + TOPIC_STATUS, OFFLINE.getBytes(StandardCharsets.UTF_8), QOS, true);
                // Waits up to 2 seconds for outstanding work before disconnecting.
                current.disconnect(2_000);
            }
        } catch (MqttException ex) {
            LOG.debug("Can't disconnect from MQTT server: {}", ex.toString());
        }
        try {
            // Force-closes, so the client's resources are released even after a failed disconnect.
            current.close(true);
        } catch (MqttException ex) {
            LOG.debug("Can't close MQTT client: {}", ex.toString());
        }
        LOG.info("MQTT service stopped");
    }

    private static MqttConnectOptions getConnectOptions() {
        MqttConnectOptions options = new MqttConnectOptions();
        // No session state survives a disconnect, so QoS 1 commands sent while the player was
        // offline are not delivered later.
        options.setCleanSession(true);
        options.setAutomaticReconnect(true);
        // Paho's reconnect backoff grows up to this cap, the same minute the first-connect loop
        // waits.
        options.setMaxReconnectDelay((int) RETRY_DELAY);
        options.setConnectionTimeout(CONNECTION_TIMEOUT);
        options.setKeepAliveInterval(KEEP_ALIVE_INTERVAL);
        String username = UserSettings.MQTT_USERNAME.getString();
        // A password is only sent with a username; a null password becomes an empty one.
        if (!StringUtils.isEmpty(username)) {
            options.setUserName(username);
            String password = UserSettings.MQTT_PASSWORD.getString();
            options.setPassword(password != null ? password.toCharArray() : new char[0]);
        }
        // The broker publishes this retained "offline" when the connection dies without a
        // disconnect.
        options.setWill(topicPrefix + TOPIC_STATUS, OFFLINE.getBytes(StandardCharsets.UTF_8), QOS, true);
        return options;
    }

    /**
     * "host" or "host:port" gets the scheme of the TLS and websocket settings (tcp, ssl, ws, wss);
     * an address with a scheme is kept, but moved to its TLS form when TLS is required. mqtt:// and
     * mqtts:// stand for tcp:// and ssl://. The port defaults to the scheme's usual one.
     */
    static String getServerUri(String address) {
        boolean tls = UserSettings.MQTT_REQUIRE_TLS.getBoolean();
        int schemeEnd = address.indexOf("://");
        String scheme;
        String rest;
        if (schemeEnd >= 0) {
            scheme = address.substring(0, schemeEnd).toLowerCase(Locale.US);
            rest = address.substring(schemeEnd + 3);
            if ("mqtt".equals(scheme)) {
                scheme = "tcp";
            } else if ("mqtts".equals(scheme)) {
                scheme = "ssl";
            }
        } else {
            // A bare address takes its scheme from the websocket setting.
            scheme = UserSettings.MQTT_USE_WEBSOCKETS.getBoolean() ? "ws" : "tcp";
            rest = address;
        }
        if (tls) {
            if ("tcp".equals(scheme)) {
                scheme = "ssl";
            } else if ("ws".equals(scheme)) {
                scheme = "wss";
            }
        }
        return scheme + "://" + rest;
    }

    /**
     * The prefix ends with '/' unless it is empty, so "players/p1" gives topics like "players/p1/info".
     */
    private static String getTopicPrefix() {
        String prefix = UserSettings.MQTT_TOPIC_PREFIX.getString();
        // Null and blank both mean no prefix, giving topics such as "status".
        if (prefix == null || prefix.trim().isEmpty()) {
            return "";
        }
        // Trimming keeps stray spaces out of the topic; "a/" is kept as it is and "a" becomes
        // "a/".
        prefix = prefix.trim();
        return prefix.endsWith("/") ? prefix : prefix + "/";
    }

    /**
     * The device token given by the cloud server, else the device id, else a random id.
     */
    private static String getClientId() {
        // MQTT brokers allow one connection per client id, so with a fixed id a new connection
        // replaces an old one.
        String token = UserSettings.DEVICE_TOKEN.getString();
        if (!StringUtils.isBlank(token)) {
            return token.trim();
        }
        String deviceId = null;
        try {
            // Guarded because the factory may not be set yet; any runtime failure falls back to a
            // generated id.
            deviceId = PlatformDependentFactory.isSet() ? PlatformDependentFactory.getDeviceId() : null;
        } catch (RuntimeException ex) {
            LOG.debug("Can't get device id: {}", ex.toString());
        }
        // A generated id differs at every start.
        return !StringUtils.isBlank(deviceId) ? "slideshow-" + deviceId.trim() : MqttClient.generateClientId();
    }

    /**
     * For example "ERROR_Unable to connect to server (Connection refused)" or
     * "ERROR_UnknownHostException: broker.example".
     */
    private static String toErrorState(Exception ex) {
        // Example: an IllegalArgumentException with message "bad uri" and no cause gives
        // "ERROR_bad uri"; with neither message nor cause, just its class name.
        Throwable cause = ex.getCause();
        String reason;
        if (ex instanceof MqttException && ((MqttException) ex).getReasonCode() == MqttException.REASON_CODE_CLIENT_EXCEPTION
                && cause != null) {
            // Paho's own text is only "MqttException" here, the cause tells what happened.
            reason = cause.getClass().getSimpleName() + (cause.getMessage() != null ? ": " + cause.getMessage() : "");
        } else {
            reason = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
            // The contains check keeps a cause message that is already in the reason from being
            // repeated.
            if (cause != null && cause.getMessage() != null && !reason.contains(cause.getMessage())) {
                reason += " (" + cause.getMessage() + ")";
            }
        }
        return STATE_ERROR_PREFIX + reason;
    }

    /**
     * Parts the player can't give (no GUI yet, for example) are left out.
     */
    static JsonObject getDeviceInfo() {
        JsonObject info = new JsonObject();
        info.addProperty("deviceName", UserSettings.DEVICE_NAME.getString());
        info.addProperty("version", BuildInfo.VERSION);
        info.addProperty("versionCode", BuildInfo.VERSION_CODE);
        info.addProperty("time", System.currentTimeMillis());
        info.addProperty("timeZone", TimeZone.getDefault().getID());
        info.addProperty("macAddress", NetworkFormatterUtils.getMacAddress());
        info.addProperty("lastItem", ItemCounter.getLastItem());
        // Without the platform factory only the basic fields above are sent.
        if (!PlatformDependentFactory.isSet()) {
            return info;
        }
        // One failure ends the block but keeps the properties already added, so "panels" may then
        // be missing.
        try {
            info.addProperty("deviceId", PlatformDependentFactory.getDeviceId());
            info.addProperty("uptime", PlatformDependentFactory.getSystemUptime());
            if (PlatformDependentFactory.getNetworkInfo() != null) {
                info.addProperty("ipAddress", PlatformDependentFactory.getNetworkInfo().getIpAddress());
            }
            if (PlatformDependentFactory.getVolumeManager() != null) {
                info.addProperty("volume", PlatformDependentFactory.getVolumeManager().getCurrentVolumePercentage());
            }
            ScreenLayoutWrapper layout = CurrentScreenLayoutResolver.getCurrentLayoutDirect();
            // A null value adds a JSON null, so screenLayout is present even without a layout.
            info.addProperty("screenLayout", layout != null ? layout.getName() : null);
            JsonArray panels = new JsonArray();
            List<Couple<PanelItem, ItemThread>> itemThreads = PlatformDependentFactory.getAllItemThreads();
            if (itemThreads != null) {
                // One entry per item thread, in the factory's order.
                for (Couple<PanelItem, ItemThread> couple : itemThreads) {
                    panels.add(getPanelInfo(couple));
                }
            }
            info.add("panels", panels);
        } catch (RuntimeException ex) {
            LOG.debug("Can't get all device info: {}", ex.toString());
        }
        return info;
    }

    private static JsonObject getPanelInfo(Couple<PanelItem, ItemThread> couple) {
        JsonObject panel = new JsonObject();
        panel.addProperty("panel", couple.getFirst() != null ? couple.getFirst().getName() : null);
        ItemThread itemThread = couple.getSecond();
        // Without a thread, only the panel name is given.
        if (itemThread != null) {
            PlaylistWrapper playlist = itemThread.getCurrentPlaylistResolver() != null
                    ? itemThread.getCurrentPlaylistResolver().getCurrentPlaylist() : null;
            panel.addProperty("playlist", playlist != null ? playlist.getName() : null);
            panel.addProperty("file", itemThread.getLastFileName());
            panel.addProperty("paused", itemThread.isPaused());
        }
        return panel;
    }

    /**
     * Bound to the client it was made for; state changes and submitted work happen only while that
     * client is still the current one, so events from a closed client change nothing.
     */
    private static class Callback implements MqttCallbackExtended {

        private final MqttClient owner;

        Callback(MqttClient owner) {
            this.owner = owner;
        }

        @Override
        public void connectComplete(boolean reconnect, String serverUri) {
            // The first connect is finished by the connect thread; a reconnect is finished here,
            // but not on the client's own thread, which must stay free for the acknowledgements.
            if (reconnect) {
                submit(() -> onConnected(owner));
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
            // A lost connection only changes the state; Paho reconnects and connectComplete takes
            // over.
            if (client == owner) {
                LOG.warn("Connection to MQTT server lost: {}", String.valueOf(cause));
                state = STATE_DISCONNECTED;
            }
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // Only the exact command topic is handled; anything else is ignored.
            if (!(topicPrefix + TOPIC_COMMANDS).equals(topic)) {
                return;
            }
            // Decoded before submitting, because the task runs later on the executor.
            String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
            submit(() -> {
                MqttResponse response = processCommand(payload);
                // The response goes out on whichever client is current when the command ends.
                publish(TOPIC_RESPONSES, JsonUtils.INSTANCE.toJson(response), false);
            });
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            // publish waits for the confirmation itself
        }

        /**
         * Lock-free, so the client's thread never waits for a stop that waits for that thread.
         */
        private void submit(Runnable task) {
            ExecutorService executor = commandExecutor;
            // Work from a replaced client, or after stop, is dropped.
            if (client == owner && executor != null) {
                try {
                    executor.submit(task);
                } catch (RejectedExecutionException ex) {
                    // stopped meanwhile
                }
            }
        }
    }
}
