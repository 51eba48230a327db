/*
 * Holds what is known about one remote or local IPv8 node: its mid (derived from the public key
 * when built from a key), its current, LAN and WAN addresses, the last request and response times,
 * a string map of extra info, and its most recent pings. Equality and hash codes depend on the mid
 * bytes alone, so a Network can merge updates for the same node. The string form of the mid is the
 * key used in Network's peer map.
 */
package sk.dorvedor.slideshow.communication;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;

import sk.dorvedor.slideshow.communication.address.IPAddress;
import sk.dorvedor.slideshow.communication.key.PublicKey;
import sk.dorvedor.slideshow.communication.utils.Hex;

public class Peer {

    /**
     * Byte identifier; its hex string is the peer's key everywhere peers are looked up by mid.
     */
    private byte[] mid;
    private PublicKey publicKey;
    private IPAddress address;
    private IPAddress lanAddress;
    private IPAddress wanAddress;
    private Long lastRequest;
    private Long lastResponse;
    private Map<String, String> additionalInfo;
    /**
     * Sliding window holding at most the four most recent ping durations.
     */
    private final LinkedList<Integer> pings = new LinkedList<>();

    public Peer(byte[] mid) {
        this.mid = mid;
    }

    public Peer(byte[] mid, IPAddress lanAddress, IPAddress wanAddress) {
        this.mid = mid;
        this.lanAddress = lanAddress;
        this.wanAddress = wanAddress;
    }

    public Peer(PublicKey publicKey) {
        this.publicKey = publicKey;
        // The mid is the hash of the public key, so two peers built from the same key compare
        // equal.
        this.mid = publicKey.keyToHash();
    }

    public byte[] getMid() {
        return mid;
    }

    public void setMid(byte[] mid) {
        this.mid = mid;
    }

    public String getMidAsString() {
        return Hex.encodeHexString(mid);
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public IPAddress getAddress() {
        return address;
    }

    public void setAddress(IPAddress address) {
        this.address = address;
    }

    public IPAddress getLanAddress() {
        return lanAddress;
    }

    public void setLanAddress(IPAddress lanAddress) {
        this.lanAddress = lanAddress;
    }

    public IPAddress getWanAddress() {
        return wanAddress;
    }

    public void setWanAddress(IPAddress wanAddress) {
        this.wanAddress = wanAddress;
    }

    public Long getLastRequest() {
        return lastRequest;
    }

    public void setLastRequest(Long lastRequest) {
        this.lastRequest = lastRequest;
    }

    public Long getLastResponse() {
        return lastResponse;
    }

    public void setLastResponse(Long lastResponse) {
        this.lastResponse = lastResponse;
    }

    public Map<String, String> getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(Map<String, String> additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    /**
     * After a fifth ping is added, the oldest is dropped. For example, pings 5, 10, 20, 30, 40
     * leave 10, 20, 30, 40.
     */
    public void addPing(int duration) {
        pings.add(duration);
        if (pings.size() > 4) {
            pings.removeFirst();
        }
    }

    /**
     * Returns null before any ping is recorded. Otherwise the integer mean of the window is
     * truncated, so pings 10, 20, 25 and 30 sum to 85 and give 85 / 4 = 21.
     */
    public Integer getAveragePing() {
        if (pings.isEmpty()) {
            return null;
        } else {
            int total = 0;
            for (Integer ping : pings) {
                total += ping;
            }
            return total / pings.size();
        }
    }

    public int getPingsSize() {
        return pings.size();
    }

    /**
     * Only the mid bytes are compared, so addresses, timestamps and pings do not affect equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Peer peer = (Peer) o;
        return Arrays.equals(mid, peer.mid);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mid);
    }

    @Override
    public String toString() {
        return "Peer{"
                + "mid=" + getMidAsString()
                + ", address=" + address
                + ", lanAddress=" + lanAddress
                + ", wanAddress=" + wanAddress
                + ", lastRequest=" + lastRequest
                + ", lastResponse=" + lastResponse
                + '}';
    }

    public String toShortString() {
        return "Peer{"
                + "mid=" + getMidAsString()
                + ", lanAddress=" + lanAddress
                + ", wanAddress=" + wanAddress
                + '}';
    }
}
