/*
 * Wraps the bytes of one received packet with its source address, storing the array as given.
 * getData returns that same array, and getPeerMid cuts a fresh copy of the sender's mid from
 * offset 1 on each call.
 */
package sk.dorvedor.slideshow.communication;

import java.util.Arrays;

import sk.dorvedor.slideshow.communication.address.IPAddress;

/**
 * Received IPv8 packet: byte 0 is the packet type, bytes 1-20 the sender's mid, the payload follows.
 */
public class Packet {

    private final IPAddress address;
    private final byte[] data;

    public Packet(IPAddress address, byte[] data) {
        this.address = address;
        this.data = data;
    }

    /**
     * @return address the packet came from
     */
    public IPAddress getAddress() {
        return address;
    }

    /**
     * @return whole packet data, type byte included
     */
    public byte[] getData() {
        return data;
    }

    /**
     * @return the sender's mid (bytes 1 to 20)
     */
    public byte[] getPeerMid() {
        // A packet shorter than the mid is padded with zero bytes; an empty one throws.
        return Arrays.copyOfRange(data, 1, 1 + Community.PEER_MID_LENGTH);
    }
}
