package sk.dorvedor.slideshow.communication;

/**
 * Receiver of IPv8 packets.
 */
@FunctionalInterface
public interface PacketListener {

    /**
     * Called for each received packet.
     *
     * @param packet received packet
     * @throws PacketDecodingException if the packet can't be decoded
     */
    void onPacket(Packet packet) throws PacketDecodingException;
}
