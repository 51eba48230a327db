/*
 * Abstract base for a peer-to-peer service on one UDP endpoint. Every packet has the same layout:
 * one type byte, the sender's 20-byte mid, then the payload. onPacket reads the type byte and runs
 * the matching registered handler on the injected executor. Outgoing packets are built with
 * serializePacket and sent through send, which also records the request time in the shared
 * Network. setExecutor and setEndpoint must be called before packets arrive or anything is sent,
 * because onPacket, send and estimateLan use these fields without checks.
 */
package sk.dorvedor.slideshow.communication;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.communication.address.IPAddress;
import sk.dorvedor.slideshow.communication.address.IPv4Address;
import sk.dorvedor.slideshow.communication.utils.Hex;

/**
 * Community manager. Handles network packets directed to this community.
 *
 */
public abstract class Community {

    private static final Logger LOG = LoggerFactory.getLogger(Community.class);
    public static final int SERVICE_ID_LENGTH = 32;
    public static final int PEER_MID_LENGTH = 20;
    /**
     * This list is static and shared by all communities. Each constructor blacklists only the
     * addresses present at that moment, so the list must be filled before any community is
     * created.
     */
    public static final List<IPAddress> TRACKER_ADDRESSES = new ArrayList<>();
    /**
     * Handlers of the incoming messages.
     */
    private final Map<Integer, PacketListener> packetHandlers = new HashMap<>();
    /**
     * This network service id to which this Community belongs.
     */
    protected final byte[] serviceId;
    /**
     * List of known or seen peers.
     */
    protected final Network network = new Network();
    /**
     * Wrapper for the UDP socket.
     */
    protected UdpEndpoint endpoint;
    /**
     * Executor of the handlers.
     */
    private Executor executor;
    /**
     * estimated local network address.
     */
    protected IPAddress estimatedLanAddress;

    public Community(byte[] serviceId) {
        this.serviceId = serviceId;
        for (IPAddress trackerAddress : TRACKER_ADDRESSES) {
            network.addBlacklistAddress(trackerAddress);
        }
    }

    /**
     * Called when a packet is received.
     *
     * @param packet packet which was received
     */
    public void onPacket(Packet packet) {
        LOG.trace("Received packet ({} B) from {}", packet.getData().length, packet.getAddress());
        // The mask reads the type as unsigned, 0 to 255, which matches the byte cast in
        // serializePacket. An empty data array makes this read throw on the calling thread before
        // anything is dispatched.
        int packetType = packet.getData()[0] & 0xFF;
        PacketListener packetHandler = packetHandlers.get(packetType);
        if (packetHandler != null) {
            // The handler runs later on the executor. Its exceptions are caught and logged with
            // the packet type and source, so a single malformed packet only loses itself.
            executor.execute(() -> {
                try {
                    packetHandler.onPacket(packet);
                } catch (Exception ex) {
                    LOG.warn("Can't handle packet (type={}) from {}", packetType, packet.getAddress(), ex);
                }
            });
        } else {
            LOG.error("Received unknown packet type={}", packetType);
        }
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public Network getNetwork() {
        return network;
    }

    public void setEndpoint(UdpEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Sends payload to the destination peer.
     *
     * @param peer destination peer
     * @param data payload data bytes
     */
    protected void send(Peer peer, byte[] data) {
        // The network receives a new Peer that carries only the mid and the request time. The data
        // itself goes to the peer object given by the caller, which holds the address.
        Peer tempPeer = new Peer(peer.getMid());
        tempPeer.setLastRequest(System.currentTimeMillis());
        network.addPeer(tempPeer);
        endpoint.send(peer, data);
    }

    protected void addPacketHandler(int packetType, PacketListener packetHandler) {
        packetHandlers.put(packetType, packetHandler);
    }

    protected byte[] serializePacket(int type, byte[] payload) {
        // Layout is [type][20-byte mid][payload]. For example, type 5 with a 10-byte payload gives
        // 31 bytes: index 0 holds the type, 1 to 20 the mid, and 21 to 30 the payload. Receivers
        // therefore start payloads at offset 21.
        byte[] result = new byte[1 + PEER_MID_LENGTH + payload.length];
        result[0] = (byte) type;
        System.arraycopy(network.getMyPeer().getMid(), 0, result, 1, PEER_MID_LENGTH);
        System.arraycopy(payload, 0, result, 1 + PEER_MID_LENGTH, payload.length);

        return result;
    }

    public String getServiceIdAsString() {
        return Hex.encodeHexString(serviceId);
    }

    /**
     * Called when the LAN address changes.
     *
     * @param address new local network address
     */
    protected void onEstimatedLanChanged(IPAddress address) {
        estimatedLanAddress = address;
        // WAN guesses collected under the previous LAN address are thrown away, so later estimates
        // come only from new reports.
        network.getWanEstimationLog().clear();
    }

    protected Peer getPeerAndUpdateLastResponse(Packet packet) {
        // The peer is found through the hex form of the mid in the packet. Senders that are not
        // known get null, and callers then drop the packet.
        Peer peer = network.getPeerByMid(Hex.encodeHexString(packet.getPeerMid()));
        if (peer == null) {
            return null;
        }
        peer.setLastResponse(System.currentTimeMillis());
        network.addPeer(peer);
        return peer;
    }

    /**
     * Tries to guess local network IP address and call
     * {@link #onEstimatedLanChanged(sk.dorvedor.slideshow.communication.address.IPAddress)}
     * if that's successful.
     */
    public void estimateLan() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                // Takes the first IPv4, non-loopback address of the first interface that is up,
                // paired with the endpoint's UDP port. If none is found the previous estimate
                // stays.
                if (intf.isLoopback() || !intf.isUp()) {
                    continue;
                }
                for (InterfaceAddress address : intf.getInterfaceAddresses()) {
                    if (address.getAddress() instanceof Inet4Address && !address.getAddress().isLoopbackAddress()) {
                        IPv4Address iPv4Address = new IPv4Address(address.getAddress(), endpoint.getSocketPort());
                        onEstimatedLanChanged(iPv4Address);
                        return;
                    }
                }
            }
        } catch (SocketException ex) {
            LOG.warn("Can't estimate LAN address", ex);
        }
    }
}
