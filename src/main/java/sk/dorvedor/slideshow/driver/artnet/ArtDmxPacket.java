/*
 * Builds ArtDmx packet bytes in one reused buffer. The constructor writes the fixed header, and
 * the setters then fill in the sequence, the port address and the DMX data with its length.
 * getData and getLength give the part of the buffer to send. Call setDMX before sending: until
 * then dmxLength is 0, so getLength gives only the 18 header bytes and the length field is zero.
 */
package sk.dorvedor.slideshow.driver.artnet;

/**
 * ArtDmx packet of the Art-Net protocol: the header "Art-Net", the OpCode 0x5000 (little endian),
 * protocol version 14, sequence, physical port, port address (sub-net and universe, then net) and
 * the big-endian length of the DMX data that follows.
 */
public class ArtDmxPacket {

    private static final byte[] ID = {'A', 'r', 't', '-', 'N', 'e', 't', 0};
    private static final int PROTOCOL_VERSION = 14;
    /**
     * The 18 bytes are 8 ID, 2 OpCode, 2 version, sequence, physical port, 2 port address and 2
     * length.
     */
    private static final int HEADER_LENGTH = 18;
    private static final int MAX_DMX_LENGTH = 512;

    /**
     * Sized for the largest packet and reused for every send. The physical port at index 13 is
     * never set, so it keeps the 0 the array starts with.
     */
    private final byte[] data = new byte[HEADER_LENGTH + MAX_DMX_LENGTH];
    private int dmxLength;

    public ArtDmxPacket() {
        System.arraycopy(ID, 0, data, 0, ID.length);
        int opCode = PacketType.ART_OUTPUT.getOpCode();
        // The OpCode is written low byte first.
        data[8] = (byte) (opCode & 0xFF);
        data[9] = (byte) ((opCode >> 8) & 0xFF);
        // The version is written high byte first, so 14 becomes 0x00, 0x0E.
        data[10] = 0;
        data[11] = PROTOCOL_VERSION;
    }

    /**
     * Sequence number 1-255 keeps packets in order; 0 turns the ordering off. Only the low byte is
     * sent, so 256 is sent as 0.
     */
    public void setSequenceID(final int sequenceId) {
        // The cast keeps only the low 8 bits, so 257 is sent as 1.
        data[12] = (byte) sequenceId;
    }

    /**
     * @param subnet   sub-net 0-15
     * @param universe universe 0-15
     */
    public void setUniverse(final int subnet, final int universe) {
        // Only the low 4 bits of each value are kept. For example, sub-net 2 and universe 5 give
        // 0x25, and universe 17 is sent as 1.
        data[14] = (byte) (((subnet & 0x0F) << 4) | (universe & 0x0F));
        // The net byte is always 0, so only port addresses 0-255 can be reached.
        data[15] = 0;
    }

    /**
     * Copies the channel values. Art-Net requires an even data length of 2-512, so an odd length
     * is padded with one zero channel.
     */
    public void setDMX(final byte[] dmxData, final int length) {
        // Lengths over 512 are cut to 512. A length larger than dmxData.length makes arraycopy
        // throw.
        int copied = Math.min(length, MAX_DMX_LENGTH);
        System.arraycopy(dmxData, 0, data, HEADER_LENGTH, copied);
        // Worked examples: length 5 gives 6, length 0 gives 2, and length 600 copies 512 and gives
        // 512.
        dmxLength = Math.max(2, copied + (copied % 2));
        // The buffer is reused, so padding channels are zeroed to clear values left over from an
        // earlier, longer call.
        for (int i = HEADER_LENGTH + copied; i < HEADER_LENGTH + dmxLength; i++) {
            data[i] = 0;
        }
        // The length is big-endian: 512 is written as 0x02, 0x00.
        data[16] = (byte) ((dmxLength >> 8) & 0xFF);
        data[17] = (byte) (dmxLength & 0xFF);
    }

    /**
     * @return packet bytes; only the first {@link #getLength()} bytes are valid
     */
    public byte[] getData() {
        // Returns the internal array itself, so a later setter call changes bytes a caller already
        // holds.
        return data;
    }

    public int getLength() {
        return HEADER_LENGTH + dmxLength;
    }
}
