/*
 * Keeps the in-memory registry of remote peers, keyed by the hex string of each peer's mid, with a
 * cap of MAX_PEERS and a set of blacklisted addresses. Peer map access is synchronized on the map.
 * Adding a peer whose mid is already known merges the non-null fields into the stored instance
 * instead of replacing it. It also holds this device's own peer and a WAN estimation log.
 */
package sk.dorvedor.slideshow.communication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sk.dorvedor.slideshow.communication.address.IPAddress;
import sk.dorvedor.slideshow.communication.address.IPv4Address;
import sk.dorvedor.slideshow.communication.utils.WanEstimationLog;

public class Network {

    public static final int MAX_PEERS = 30;
    private final Set<IPAddress> blacklistAddresses = new HashSet<>();
    private final WanEstimationLog wanEstimationLog = new WanEstimationLog();
    private final Map<String, Peer> peers = new HashMap<>();
    private Peer myPeer;

    public Peer getMyPeer() {
        return myPeer;
    }

    public void setMyPeer(Peer myPeer) {
        this.myPeer = myPeer;
    }

    public Peer getPeerByMid(String mid) {
        synchronized (peers) {
            return peers.get(mid);
        }
    }

    public void addPeer(Peer peer) {
        synchronized (peers) {
            // Peers whose address is blacklisted are silently ignored.
            if (blacklistAddresses.contains(peer.getAddress())) {
                return;
            }
            // The cap is checked before the lookup. Once 30 peers are stored, the call returns at
            // once, even when the peer's mid is already known, so its fields are not merged.
            if (peers.size() >= MAX_PEERS) {
                return;
            }

            // The stored instance is kept and only non-null fields of the incoming peer overwrite
            // it. additionalInfo entries are merged key by key, so keys absent from the update
            // survive.
            Peer originalPeer = peers.get(peer.getMidAsString());
            if (originalPeer != null) {
                if (peer.getLastRequest() != null) {
                    originalPeer.setLastRequest(peer.getLastRequest());
                }
                if (peer.getLastResponse() != null) {
                    originalPeer.setLastResponse(peer.getLastResponse());
                }
                if (peer.getAddress() != null) {
                    originalPeer.setAddress(peer.getAddress());
                }
                if (peer.getLanAddress() != null) {
                    originalPeer.setLanAddress(peer.getLanAddress());
                }
                if (peer.getWanAddress() != null) {
                    originalPeer.setWanAddress(peer.getWanAddress());
                }
                if (peer.getAdditionalInfo() != null) {
                    originalPeer.getAdditionalInfo().putAll(peer.getAdditionalInfo());
                }
            } else {
                peers.put(peer.getMidAsString(), peer);
            }
        }
    }

    public List<Peer> getPeers() {
        synchronized (peers) {
            // Returns a read-only snapshot copied under the lock, so callers can iterate it while
            // other threads add or remove peers.
            return Collections.unmodifiableList(new ArrayList<>(peers.values()));
        }
    }

    public int getNumPeers() {
        synchronized (peers) {
            return peers.size();
        }
    }

    public void removePeer(Peer peer) {
        synchronized (peers) {
            peers.remove(peer.getMidAsString());
        }
    }

    public void addBlacklistAddress(IPAddress address) {
        blacklistAddresses.add(address);
    }

    public WanEstimationLog getWanEstimationLog() {
        return wanEstimationLog;
    }

    public Peer getPeerByAddress(IPv4Address peerAddress) {
        synchronized (peers) {
            for (Peer peer : peers.values()) {
                if (peer.getAddress().equals(peerAddress)) {
                    return peer;
                }
            }
        }
        return null;
    }
}
