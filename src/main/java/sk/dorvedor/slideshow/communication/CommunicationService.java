/*
 * Wraps two static server instances behind static methods. start builds the IPv8 server from the
 * user's communication code, then a multicast server bound to the IPv8 device id, wires discovery
 * and port between them and announces this client. Most queries and API commands delegate to the
 * IPv8 server and fall back to null, false, zero or an empty list while it is absent. The playlist
 * sync commands go over multicast when it exists, and otherwise are confirmed directly on this
 * machine's item threads through a one-thread executor.
 */
package sk.dorvedor.slideshow.communication;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;

import udt.UDTClient;

/**
 * Facade for communication server.
 */
public class CommunicationService {

    private static final Logger LOG = LoggerFactory.getLogger(CommunicationService.class);

    /**
     * A single daemon worker runs local sync confirmations in submission order, so a prepare
     * queued before a run is confirmed first, and a queued task does not keep the JVM alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor((Runnable r) -> {
        Thread thread = new Thread(r, "CommunicationAsyncThread");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Both are null when nothing runs; start sets the IPv8 one first, and the multicast one only
     * after that succeeds.
     */
    private static MulticastCommunicationServer multicastInstance;
    private static Ipv8CommunicationServer ipv8Instance;

    /**
     * Starts the server (if code is set), stopping any running one first
     */
    public static void start() {
        // Restarting always tears the old servers down first, so a blank code below leaves nothing
        // running.
        stop();

        String code = UserSettings.COMMUNICATION_SERVER_CODE.getString();
        if (code == null || code.isEmpty()) {
            return;
        }
        try {
            ipv8Instance = new Ipv8CommunicationServer(code);
            ipv8Instance.start();
        } catch (Exception ex) {
            LOG.error("Can't create communication server", ex);
            // Multicast stays null here, so isRunning reports false and the sync commands fall
            // back to local confirmation.
            return;
        }

        try {
            multicastInstance = new MulticastCommunicationServer(code, ipv8Instance.getDeviceMid());
            multicastInstance.start();
        } catch (UnknownHostException ex) {
            // The IPv8 server is already running while multicast stays null; isRunning is false,
            // but IPv8 queries and commands still work.
            LOG.error("Can't create communication server", ex);
            return;
        }

        try {
            Thread.sleep(20);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so the caller can still see it; the wiring below runs
            // anyway.
            Thread.currentThread().interrupt();
        }
        // Needs both servers: devices discovered over multicast go to the IPv8 consumer, and the
        // multicast server gets the IPv8 port before the intro message is sent.
        multicastInstance.setDeviceDiscoveredConsumer(ipv8Instance.getDeviceDiscoveredConsumer());
        multicastInstance.setIpv8port(ipv8Instance.getIpv8Port());
        sendIntroMessage();
    }

    /**
     * Stops the running server
     */
    public static void stop() {
        // Multicast is stopped before IPv8, the reverse of start; nulling the fields makes the
        // getters below return their fallbacks.
        if (multicastInstance != null) {
            multicastInstance.stop();
            multicastInstance = null;
        }
        if (ipv8Instance != null) {
            ipv8Instance.stop();
            ipv8Instance = null;
        }
    }

    public static boolean isRunning() {
        // True only when both servers exist and each reports running, so a half-started pair from
        // start counts as not running.
        return multicastInstance != null && multicastInstance.isRunning()
                && ipv8Instance != null && ipv8Instance.isRunning();
    }

    /**
     * Each getter below answers from the IPv8 server, or with an empty list, null, zero or false
     * when it is absent.
     */
    public static List<DeviceInfo> getDevices() {
        return ipv8Instance != null ? ipv8Instance.getDevices() : Collections.emptyList();
    }

    public static List<DeviceInfo> getDevicesForSync() {
        return ipv8Instance != null ? ipv8Instance.getDevicesForSync() : Collections.emptyList();
    }

    public static UDTClient getUdtClient(String deviceMid) throws IOException, InterruptedException {
        return ipv8Instance != null ? ipv8Instance.getUdtClient(deviceMid) : null;
    }

    public static int countDevices() {
        return ipv8Instance != null ? ipv8Instance.getDeviceCount() : 0;
    }

    public static String getCode() {
        return ipv8Instance != null ? ipv8Instance.getCode() : null;
    }

    public static boolean sendCommand(List<String> deviceMids, String command, Map<String, String> params) {
        if (ipv8Instance != null) {
            try {
                // Any exception from sending becomes false with a warning, so callers see only a
                // boolean.
                return ipv8Instance.getCommunity().sendApi(deviceMids, command, params);
            } catch (Exception ex) {
                LOG.warn("Can't send command", ex);
                return false;
            }
        } else {
            return false;
        }
    }

    public static String sendCommandWithResponse(String deviceMid, String command, Map<String, String> params) {
        if (ipv8Instance != null) {
            try {
                return ipv8Instance.getCommunity().sendApiWithResponse(deviceMid, command, params);
            } catch (Exception ex) {
                LOG.warn("Can't send command", ex);
                return null;
            }
        } else {
            return null;
        }
    }

    public static boolean isPublicTrackerEnabled() {
        return ipv8Instance != null && ipv8Instance.isPublicTrackerEnabled();
    }

    public static String getExternalIp() {
        return ipv8Instance != null ? ipv8Instance.getCommunity().getExternalIp() : null;
    }

    public static boolean isUpnpActive() {
        return ipv8Instance != null && ipv8Instance.getCommunity().isUpnpActive();
    }

    public static String getUpnpRouterIp() {
        return ipv8Instance != null ? ipv8Instance.getCommunity().getUpnpRouterIp() : null;
    }

    public static Peer getMyPeer() {
        return ipv8Instance != null ? ipv8Instance.getCommunity().getNetwork().getMyPeer() : null;
    }

    public static List<Peer> getVerifiedPeers() {
        return ipv8Instance != null ? ipv8Instance.getCommunity().getNetwork().getPeers() : Collections.emptyList();
    }

    /**
     * Command for video synchronization. Give next index of this video or item
     * id to buffer it
     *
     * @param syncCode sync code of playlist
     * @param position current position or null
     * @param length length of next item or null
     * @return true if command was sent/propagated, false if not
     */
    public static boolean sendPrepareNext(String syncCode, Integer position, Integer length) {
        if (multicastInstance != null) {
            try {
                // Builds a semicolon-separated text message: for sync code "abc", position 3 and
                // length 12000 it is "SP;__ALL__;abc;3;12000". With both null it is
                // "SP;__ALL__;abc;-", because the position becomes a dash and the length field is
                // dropped.
                final byte[] data = ("SP;__ALL__;" + syncCode + ";" + (position != null ? position : "-")
                        + (length != null ? (";" + length) : "")).getBytes(StandardCharsets.UTF_8);
                multicastInstance.sendData(data);
                return true;
            } catch (IOException ex) {
                // IO failures are logged as errors with only the message text, other exceptions as
                // warnings with a stack trace; both return false.
                LOG.error("Can't send command: " + ex);
                return false;
            } catch (Exception ex) {
                LOG.warn("Can't send command", ex);
                return false;
            }
        } else {
            // Without multicast the prepare goes only to local item threads whose playlist sync
            // code matches, tagged "local"; true is returned once the task is queued, before it
            // runs.
            EXECUTOR.submit(() -> {
                for (Couple<PanelItem, ItemThread> couple : PlatformDependentFactory.getAllItemThreads()) {
                    if (syncCode.equals(couple.getSecond().getPlaylistSyncCode())) {
                        couple.getSecond().confirmPrepare(position, "local");
                    }
                }
            });
            return true;
        }
    }

    /**
     * Command for video synchronization. Play next video
     *
     * @param syncCode sync code of playlist
     * @param position index of next video or nulls if running standalone audio
     * item
     * @return true if command was sent/propagated, false if not
     */
    public static boolean sendRunNext(String syncCode, Integer position) {
        if (multicastInstance != null) {
            try {
                // Same layout as the prepare message without a length: position 5 gives
                // "SN;__ALL__;abc;5", and null gives "SN;__ALL__;abc;-".
                final byte[] data = ("SN;__ALL__;" + syncCode + ";" + (position != null ? position : "-")).getBytes(StandardCharsets.UTF_8);
                multicastInstance.sendData(data);
                return true;
            } catch (IOException ex) {
                LOG.error("Can't send command: " + ex);
                return false;
            } catch (Exception ex) {
                LOG.warn("Can't send command", ex);
                return false;
            }
        } else {
            EXECUTOR.submit(() -> {
                // A position is confirmed on every matching playlist thread; null means a
                // standalone audio item, confirmed on the main item thread by sync code instead.
                if (position != null) {
                    for (Couple<PanelItem, ItemThread> couple : PlatformDependentFactory.getAllItemThreads()) {
                        if (syncCode.equals(couple.getSecond().getPlaylistSyncCode())) {
                            couple.getSecond().confirmPlay(position);
                        }
                    }
                } else {
                    PlatformDependentFactory.getMainItemThread().confirmPlay(syncCode);
                }
            });
            return true;
        }
    }

    /**
     * Send introductional message identifying this client
     *
     * @return true if command was sent/propagated, false if not
     */
    public static boolean sendIntroMessage() {
        if (multicastInstance != null) {
            try {
                multicastInstance.sendIntroMessage(true);
                return true;
            } catch (IOException ex) {
                LOG.warn("Can't send intro message: " + ex);
                return false;
            } catch (Exception ex) {
                LOG.error("Can't send intro message", ex);
                return false;
            }
        } else {
            // Unlike the sync commands there is no local fallback, so false means nothing was
            // sent.
            return false;
        }
    }

    /**
     * Check if time is up to send heartbeat and send it
     */
    public static void checkDevices() {
        if (multicastInstance != null) {
            long now = System.currentTimeMillis();
            // Sends a heartbeat intro only when no intro has been received for more than 25000 ms:
            // with now at 100000, a last receipt at 70000 is before 75000 and triggers it, one at
            // 80000 does not.
            if (multicastInstance.getLastIntroMessageReceived() < now - 25000) {
                try {
                    multicastInstance.sendIntroMessage(true);
                } catch (IOException ex) {
                    LOG.warn("Can't send intro message: " + ex);
                } catch (Exception ex) {
                    LOG.error("Can't send intro message", ex);
                }
            }
        }
    }

    private CommunicationService() {
    }
}
