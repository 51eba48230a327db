/*
 * Adds peer discovery to Community. It registers handlers for introduction, ping/pong, tracker and
 * puncture packets, and offers the send operations that the strategies call. A node asks a random
 * tracker for introductions, sends introduction requests to the LAN and WAN addresses it receives,
 * and adds a peer to the Network only when the mid in the packet matches the mid derived from the
 * peer's public key. Ping round-trip times are measured through pingRequestCache, which maps each
 * ping identifier to its send time. Subclasses supply the private key used to serialize and decode
 * payloads, and the extra info sent in introductions.
 */
package sk.dorvedor.slideshow.communication;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.communication.address.IPAddress;
import sk.dorvedor.slideshow.communication.key.LibNaClPK;
import sk.dorvedor.slideshow.communication.key.PrivateKey;
import sk.dorvedor.slideshow.communication.payload.IntroductionRequestPayload;
import sk.dorvedor.slideshow.communication.payload.IntroductionResponsePayload;
import sk.dorvedor.slideshow.communication.payload.PingPayload;
import sk.dorvedor.slideshow.communication.payload.PongPayload;
import sk.dorvedor.slideshow.communication.payload.PuncturePayload;
import sk.dorvedor.slideshow.communication.payload.PunctureRequestPayload;
import sk.dorvedor.slideshow.communication.payload.TrackerRequestPayload;
import sk.dorvedor.slideshow.communication.payload.TrackerResponsePayload;
import sk.dorvedor.slideshow.communication.strategy.PingStrategy;
import sk.dorvedor.slideshow.communication.utils.Hex;

/**
 * Manager of the packets related to discovery of the peers.
 *
 */
public abstract class DiscoveryCommunity extends Community {

    private static final Logger LOG = LoggerFactory.getLogger(DiscoveryCommunity.class);
    public static final Random RANDOM = new Random();
    /**
     * Map of request ID number and time when the request was made for measurement of the ping
     * time to a peer.
     */
    private final Map<Integer, Long> pingRequestCache = new HashMap<>();
    /**
     * Simple counter of ping requests for ping request identification.
     */
    private final AtomicInteger pingCounter = new AtomicInteger();

    public DiscoveryCommunity(byte[] serviceId) {
        super(serviceId);
        addPacketHandler(IntroductionRequestPayload.TYPE, this::onIntroductionRequestPacket);
        addPacketHandler(IntroductionResponsePayload.TYPE, this::onIntroductionResponsePacket);
        addPacketHandler(PingPayload.TYPE, this::onPingPacket);
        addPacketHandler(PongPayload.TYPE, this::onPongPacket);
        addPacketHandler(TrackerResponsePayload.TYPE, this::onTrackerResponsePacket);
        addPacketHandler(PunctureRequestPayload.TYPE, this::onPunctureRequestPacket);
        // Puncture packets get a handler that does nothing, so their arrival is accepted and not
        // logged as an unknown type.
        addPacketHandler(PuncturePayload.TYPE, p -> {});
    }
    
    public abstract Map<String, String> getAdditionalInfo();

    /**
     * Sends {@link PingPayload} with the next ID number to the given peer.
     *
     * @param peer destination peer
     */
    public void sendPing(Peer peer) {
        // Identifiers start at 1 and grow with each ping. The send time is cached under the
        // identifier before sending, so the matching pong can be timed. Entries for pings that
        // never get an answer stay in the cache.
        PingPayload ping = new PingPayload(pingCounter.incrementAndGet());
        byte[] bytes = serializePacket(PingPayload.TYPE, ping.serialize(peer.getPublicKey()));
        pingRequestCache.put(ping.getIdentifier(), System.currentTimeMillis());
        send(peer, bytes);
    }

    /**
     * Sends {@link IntroductionRequestPayload} to specified IP address.
     *
     * @param address destination IP address
     * @throws PacketDecodingException can't send
     */
    public void sendIntroductionRequestPacket(IPAddress address) throws PacketDecodingException {
        IntroductionRequestPayload request = new IntroductionRequestPayload(
                serviceId,
                estimatedLanAddress,
                network.getWanEstimationLog().estimateWan(),
                getAdditionalInfo(),
                network.getMyPeer().getPublicKey().keyToBin()
        );
        byte[] bytes = serializePacket(IntroductionRequestPayload.TYPE, request.serialize(getPrivateKey()));
        // Goes straight to the endpoint and not through send(), since no Peer exists yet for this
        // address.
        endpoint.send(address, bytes);
    }

    /**
     * Sends {@link TrackerRequestPayload} to random tracker.
     */
    public void sendTrackerRequestPayload() {
        if (Community.TRACKER_ADDRESSES.isEmpty()) {
            return;
        }
        // Picks a tracker uniformly at random. An empty list returns early, which keeps nextInt
        // from getting a zero bound.
        IPAddress address = Community.TRACKER_ADDRESSES.get(RANDOM.nextInt(Community.TRACKER_ADDRESSES.size()));
        TrackerRequestPayload request = new TrackerRequestPayload(
                serviceId,
                estimatedLanAddress,
                network.getWanEstimationLog().estimateWan()
        );
        byte[] bytes = serializePacket(TrackerRequestPayload.TYPE, request.serialize(getPrivateKey()));
        endpoint.send(address, bytes);
    }

    private void onPunctureRequestPacket(Packet packet) throws PacketDecodingException {
        PunctureRequestPayload request = PunctureRequestPayload.deserialize(packet.getData(), 1 + PEER_MID_LENGTH);
        PuncturePayload response = new PuncturePayload();
        byte[] bytes = serializePacket(PuncturePayload.TYPE, response.serialize());
        // The same puncture bytes go to both addresses named in the request, so whichever one
        // reaches the requester gets a packet from this node.
        endpoint.send(request.getLanAddress(), bytes);
        endpoint.send(request.getWanAddress(), bytes);
    }

    private void onTrackerResponsePacket(Packet packet) throws PacketDecodingException {
        TrackerResponsePayload response = TrackerResponsePayload.deserialize(packet.getData(), 1 + PEER_MID_LENGTH);
        // The WAN address reported by the tracker is logged even when the peer table is full, so
        // WAN estimation keeps improving.
        network.getWanEstimationLog().add(response.getWanAddress());
        if (network.getNumPeers() >= Network.MAX_PEERS) {
            return;
        }

        byte[] introRequestBytes = null;
        // The mid list, the LAN address list and the WAN address list are read with the same
        // index, so entry i of each describes the same introduced peer. Only peers that are
        // unknown or that PingStrategy sees as inactive get a request.
        for (int i = 0; i < response.getIntroductionMids().size(); i++) {
            byte[] introductionMid = response.getIntroductionMids().get(i);
            Peer knownPeer = network.getPeerByMid(Hex.encodeHexString(introductionMid));
            if (knownPeer == null || PingStrategy.isInactive(knownPeer)) {
                // The request does not depend on the target, so it is serialized once, on first
                // need, and reused for every peer in this response.
                if (introRequestBytes == null) {
                    IntroductionRequestPayload introductionRequest = new IntroductionRequestPayload(
                            serviceId,
                            estimatedLanAddress,
                            network.getWanEstimationLog().estimateWan(),
                            getAdditionalInfo(),
                            network.getMyPeer().getPublicKey().keyToBin()
                    );
                    introRequestBytes = serializePacket(IntroductionRequestPayload.TYPE, introductionRequest.serialize(getPrivateKey()));
                }
                endpoint.send(response.getLanIntroductionAddresses().get(i), introRequestBytes);

                IPAddress myEstimatedWan = network.getWanEstimationLog().estimateWan();
                // The WAN send is skipped when the introduced peer's WAN IP equals this node's
                // estimated WAN IP, which means both sit behind the same public address and the
                // LAN send is enough. If no WAN estimate exists yet, the WAN address is always
                // tried.
                if (myEstimatedWan == null || !Arrays.equals(
                        myEstimatedWan.getIp(),
                        response.getWanIntroductionAddresses().get(i).getIp())
                ) {
                    endpoint.send(response.getWanIntroductionAddresses().get(i), introRequestBytes);
                }
            }
        }
    }

    private void onIntroductionRequestPacket(Packet packet) throws PacketDecodingException {
        IntroductionRequestPayload request = IntroductionRequestPayload.deserialize(
                packet.getData(), 1 + PEER_MID_LENGTH, getPrivateKey());
        if (!Arrays.equals(request.getServiceId(), serviceId)) {
            LOG.warn("Received IntroductionRequestPayload with unknown serviceId: {}", Hex.encodeHexString(request.getServiceId()));
            return;
        }

        // Building the Peer from the received public key needs IPv8.LAZY_SODIUM_INSTANCE to be set
        // before such packets arrive.
        Peer peer = new Peer(LibNaClPK.fromBin(request.getPublicKey(), IPv8.LAZY_SODIUM_INSTANCE));
        peer.setLanAddress(request.getLanAddress());
        peer.setWanAddress(request.getWanAddress());
        peer.setAdditionalInfo(request.getAdditionalInfo());
        // The peer's address is the packet's source address and not a field of the payload.
        peer.setAddress(packet.getAddress());
        peer.setLastResponse(System.currentTimeMillis());
        // The check rejects packets whose header mid differs from the mid derived from the
        // supplied key. It runs before addPeer, so such peers are never stored or answered.
        if (!Arrays.equals(packet.getPeerMid(), peer.getMid())) {
            LOG.warn("Received IntroductionRequestPayload with wrong peer mid: {} - {}", Hex.encodeHexString(packet.getPeerMid()), peer);
            return;
        }
        network.addPeer(peer);

        IntroductionResponsePayload response = new IntroductionResponsePayload(
                serviceId,
                estimatedLanAddress,
                network.getWanEstimationLog().estimateWan(),
                getAdditionalInfo(),
                network.getMyPeer().getPublicKey().keyToBin()
        );
        byte[] bytes = serializePacket(IntroductionResponsePayload.TYPE, response.serialize(getPrivateKey()));
        // The reply goes through send(), so the peer that was just added also gets its last
        // request time recorded.
        send(peer, bytes);
    }

    private void onIntroductionResponsePacket(Packet packet) throws PacketDecodingException {
        IntroductionResponsePayload response = IntroductionResponsePayload.deserialize(
                packet.getData(), 1 + PEER_MID_LENGTH, getPrivateKey());
        if (!Arrays.equals(response.getServiceId(), serviceId)) {
            LOG.warn("Received IntroductionResponsePayload with unknown serviceId: {}", Hex.encodeHexString(response.getServiceId()));
            return;
        }

        // Handles the answer in the same way as a request: service id check, mid check, then
        // addPeer. It sends no reply, which ends the introduction exchange.
        Peer peer = new Peer(LibNaClPK.fromBin(response.getPublicKey(), IPv8.LAZY_SODIUM_INSTANCE));
        peer.setLanAddress(response.getLanAddress());
        peer.setWanAddress(response.getWanAddress());
        peer.setAdditionalInfo(response.getAdditionalInfo());
        peer.setAddress(packet.getAddress());
        peer.setLastResponse(System.currentTimeMillis());
        if (!Arrays.equals(packet.getPeerMid(), peer.getMid())) {
            LOG.warn("Received IntroductionResponsePayload with wrong peer mid: {} - {}", Hex.encodeHexString(packet.getPeerMid()), peer);
            return;
        }
        network.addPeer(peer);
    }

    private void onPingPacket(Packet packet) {
        // Only peers already in the network get a pong, and the ping's identifier is echoed so the
        // sender can match it.
        Peer peer = getPeerAndUpdateLastResponse(packet);
        if (peer == null) return;

        PingPayload request = PingPayload.deserialize(packet.getData(), 1 + PEER_MID_LENGTH, getPrivateKey());
        PongPayload response = new PongPayload(request.getIdentifier());
        byte[] bytes = serializePacket(PongPayload.TYPE, response.serialize(peer.getPublicKey()));
        send(peer, bytes);
    }

    private void onPongPacket(Packet packet) {
        Peer peer = getPeerAndUpdateLastResponse(packet);
        if (peer == null) return;

        PongPayload pong = PongPayload.deserialize(packet.getData(), 1 + PEER_MID_LENGTH, getPrivateKey());
        // The cache entry is removed, so a duplicate pong is ignored. Round-trip time is now minus
        // the cached time: a ping sent at 1000 ms and answered at 1045 ms records 45. Unknown
        // identifiers add nothing.
        Long timestamp = pingRequestCache.remove(pong.getIdentifier());
        if (timestamp != null) {
            peer.addPing((int) (System.currentTimeMillis() - timestamp));
        }
    }

    protected abstract PrivateKey getPrivateKey();
}
