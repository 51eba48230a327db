package sk.dorvedor.slideshow.driver.artnet;

/**
 * Packet types for ArtNet protocol.
 */
public enum PacketType {

    /**
     * Data to send to target device.
     */
    ART_OUTPUT(0x5000);

    /**
     * Protocol opcode carried by each packet type.
     */
    private final int opCode;

    private PacketType(final int code) {
        opCode = code;
    }

    public int getOpCode() {
        return opCode;
    }

}
