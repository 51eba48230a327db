/*
 * Runs one background thread that receives group datagrams and turns them into device discoveries
 * or synchronized-playlist actions on the item threads. A caller builds it with the group code and
 * its own mid, sets the discovery consumer and IPv8 port, and then calls start(); sendData and
 * sendIntroMessage may be called from any thread while the socket is open. The volatile socket
 * field is the shared switch: start sets it, stop clears it before closing, and the sender and the
 * receiving loop each read it once into a local. Datagrams with another group's hash or aimed at
 * another device are dropped silently.
 */
package sk.dorvedor.slideshow.communication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.StandardSocketOptions;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * Finds devices of the same group on the local network and carries the playlist synchronization
 * commands, over UDP multicast (TTL 1, so it stays in the LAN).
 * <p>
 * A datagram is UTF-8 text "SSG;&lt;group hash&gt;;&lt;sender mid&gt;;&lt;command&gt;". The group hash keeps
 * groups with different codes apart without sending the code. Commands (target is "__ALL__" or a
 * device mid):
 * <ul>
 * <li>"IN;target;ipv8Port;1|0" - introduction; the receiver registers the sender's IPv8 port and,
 * for 1, answers with its own introduction</li>
 * <li>"SP;target;syncCode;position|-[;length]" - prepare the next item of synchronized playlists</li>
 * <li>"SN;target;syncCode;position|-" - play the next item of synchronized playlists</li>
 * </ul>
 * Synchronization commands come back to the sender too (multicast loopback), so its own item
 * threads follow them the same way as the other devices'.
 */
class MulticastCommunicationServer implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(MulticastCommunicationServer.class);

    /**
     * Every device uses the same group and port; devices using different values never hear each
     * other.
     */
    static final String MULTICAST_GROUP = "239.255.97.43";
    static final int MULTICAST_PORT = 6095;
    private static final String PREFIX = "SSG";
    private static final String TARGET_ALL = "__ALL__";
    /**
     * Size of the receive buffer; a longer datagram is cut to this length by the socket, and its
     * tail is lost.
     */
    private static final int MAX_DATAGRAM = 1400;

    /**
     * Compared as text with the second field of each received message.
     */
    private final String groupHash;
    private final String deviceMid;
    private final InetAddress group;
    /**
     * Non-null exactly while running; stop() clears it before closing so the receive thread can
     * tell a deliberate close from a failure.
     */
    private volatile MulticastSocket socket;
    /**
     * Gets the sender's IP text and IPv8 port for every introduction from another device that
     * carries a positive port.
     */
    private volatile BiConsumer<String, Integer> deviceDiscoveredConsumer;
    /**
     * Advertised in outgoing introductions; it stays 0 until set, and receivers ignore a port of 0
     * or less.
     */
    private volatile int ipv8port;
    /**
     * Only introductions from other devices update this, because own ones are skipped before it is
     * set.
     */
    private volatile long lastIntroMessageReceived;

    MulticastCommunicationServer(String code, String deviceMid) throws UnknownHostException {
        // The first 16 hex characters of the digest; devices given the same code compute the same
        // value, and the code itself never goes on the wire.
        this.groupHash = DigestUtils.sha256Hex("multicast-group:" + code).substring(0, 16);
        this.deviceMid = deviceMid;
        this.group = InetAddress.getByName(MULTICAST_GROUP);
    }

    /**
     * Joins the multicast group and starts the receiving thread. A failure is logged and leaves the
     * server not running.
     */
    synchronized void start() {
        try {
            MulticastSocket multicastSocket = new MulticastSocket(MULTICAST_PORT);
            // Loopback is on, so this device also receives its own SP and SN commands and its item
            // threads follow them like everyone else's.
            multicastSocket.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, true);
            // TTL 1 keeps the datagrams from crossing a router.
            multicastSocket.setTimeToLive(1);
            multicastSocket.joinGroup(new InetSocketAddress(group, MULTICAST_PORT), null);
            // Assigned only after the join succeeded, so isRunning() never reports a socket that
            // didn't join.
            socket = multicastSocket;
        } catch (IOException ex) {
            LOG.error("Can't open multicast socket {}:{}", MULTICAST_GROUP, MULTICAST_PORT, ex);
            return;
        }
        // Daemon, so the receiving thread doesn't keep the JVM alive at shutdown.
        Thread thread = new Thread(this, "Multicast communication thread");
        thread.setDaemon(true);
        thread.start();
        LOG.info("Multicast communication started on {}:{}", MULTICAST_GROUP, MULTICAST_PORT);
    }

    synchronized void stop() {
        // Clear first, then close: the close makes receive() throw in run(), which then sees null
        // and exits without logging an error.
        MulticastSocket multicastSocket = socket;
        socket = null;
        if (multicastSocket != null) {
            multicastSocket.close();
            LOG.info("Multicast communication stopped");
        }
    }

    boolean isRunning() {
        return socket != null;
    }

    void setDeviceDiscoveredConsumer(BiConsumer<String, Integer> deviceDiscoveredConsumer) {
        this.deviceDiscoveredConsumer = deviceDiscoveredConsumer;
    }

    void setIpv8port(int ipv8port) {
        this.ipv8port = ipv8port;
    }

    /**
     * @return time (ms) of the last introduction received from another device, 0 if none yet
     */
    long getLastIntroMessageReceived() {
        return lastIntroMessageReceived;
    }

    /**
     * Introduces this device to the group.
     *
     * @param replyWanted true to ask the other devices to introduce themselves back
     * @throws IOException if sending fails
     */
    void sendIntroMessage(boolean replyWanted) throws IOException {
        // Example for IPv8 port 7759 asking for a reply: "IN;__ALL__;7759;1", to which sendData
        // prepends the header.
        sendData(("IN;" + TARGET_ALL + ";" + ipv8port + ";" + (replyWanted ? "1" : "0")).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends a command to the group.
     *
     * @param data UTF-8 command text
     * @throws IOException if the server is not running or sending fails
     */
    void sendData(byte[] data) throws IOException {
        // The volatile field is read once, so a concurrent stop() can't make it null between the
        // check and the send.
        MulticastSocket multicastSocket = socket;
        if (multicastSocket == null) {
            throw new IOException("Multicast communication is not running");
        }
        // The header goes first, so after splitting on ";" the command is at index 3; for example
        // "SSG;<hash>;<mid>;SN;__ALL__;abc;4".
        byte[] message = (PREFIX + ";" + groupHash + ";" + deviceMid + ";" + new String(data, StandardCharsets.UTF_8))
                .getBytes(StandardCharsets.UTF_8);
        multicastSocket.send(new DatagramPacket(message, message.length, group, MULTICAST_PORT));
    }

    @Override
    public void run() {
        // One buffer and packet serve every datagram, so each message is copied into a String
        // before the next receive.
        byte[] buffer = new byte[MAX_DATAGRAM];
        DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
        while (true) {
            MulticastSocket multicastSocket = socket;
            if (multicastSocket == null) {
                return;
            }
            try {
                // receive() shrinks the packet length to the last datagram's size; without this
                // reset a later, longer datagram would be cut to that size.
                datagram.setLength(buffer.length);
                multicastSocket.receive(datagram);
            } catch (IOException ex) {
                // A null socket here means stop() closed it, so the exception is expected and not
                // logged; any receive failure ends the thread.
                if (socket != null) {
                    LOG.error("Can't receive multicast data", ex);
                }
                return;
            }
            String message = new String(datagram.getData(), datagram.getOffset(), datagram.getLength(), StandardCharsets.UTF_8);
            try {
                // A failure in one message, such as a non-numeric port or position, is logged and
                // the loop goes on with the next datagram.
                process(message, datagram.getAddress());
            } catch (Exception ex) {
                LOG.warn("Can't process multicast message '{}' from {}", message, datagram.getAddress(), ex);
            }
        }
    }

    private void process(String message, InetAddress from) throws IOException {
        // A limit of -1 keeps trailing empty fields, so field positions stay fixed even when the
        // last fields are empty.
        String[] parts = message.split(";", -1);
        // prefix, group hash, sender mid, command, target
        if (parts.length < 5 || !PREFIX.equals(parts[0]) || !groupHash.equals(parts[1])) {
            return;
        }
        String senderMid = parts[2];
        String target = parts[4];
        // Commands for another mid are dropped; "__ALL__" reaches every device, the sender
        // included.
        if (!TARGET_ALL.equals(target) && !deviceMid.equals(target)) {
            return;
        }
        switch (parts[3]) {
            case "IN":
                // Own introductions arrive through loopback and are ignored, so a device never
                // registers or answers itself.
                if (deviceMid.equals(senderMid) || parts.length < 7) {
                    return;
                }
                lastIntroMessageReceived = System.currentTimeMillis();
                LOG.trace("Introduction from {} ({})", senderMid, from);
                // A non-numeric port throws NumberFormatException, which run() logs.
                int port = Integer.parseInt(parts[5]);
                BiConsumer<String, Integer> consumer = deviceDiscoveredConsumer;
                if (consumer != null && port > 0) {
                    consumer.accept(from.getHostAddress(), port);
                }
                // The reply asks for no reply, so two devices exchange one introduction each
                // instead of answering each other forever.
                if ("1".equals(parts[6])) {
                    sendIntroMessage(false);
                }
                break;
            case "SP":
                if (parts.length >= 7) {
                    // "-" becomes null and reaches the item threads as "no position".
                    Integer position = parsePosition(parts[6]);
                    // Every item thread whose playlist sync code equals the command's code is
                    // told, together with the sender's mid.
                    for (Couple<PanelItem, ItemThread> couple : PlatformDependentFactory.getAllItemThreads()) {
                        if (parts[5].equals(couple.getSecond().getPlaylistSyncCode())) {
                            couple.getSecond().confirmPrepare(position, senderMid);
                        }
                    }
                }
                break;
            case "SN":
                if (parts.length >= 7) {
                    Integer position = parsePosition(parts[6]);
                    // With a position, matching item threads play that item; with "-", only the
                    // main item thread is told, by sync code.
                    if (position != null) {
                        for (Couple<PanelItem, ItemThread> couple : PlatformDependentFactory.getAllItemThreads()) {
                            if (parts[5].equals(couple.getSecond().getPlaylistSyncCode())) {
                                couple.getSecond().confirmPlay(position);
                            }
                        }
                    } else {
                        PlatformDependentFactory.getMainItemThread().confirmPlay(parts[5]);
                    }
                }
                break;
            default:
                LOG.debug("Unknown multicast command {} from {}", parts[3], from);
        }
    }

    private static Integer parsePosition(String value) {
        return "-".equals(value) ? null : Integer.valueOf(value);
    }
}
