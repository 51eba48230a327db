/*
 * Stand-in for the UDT library (UDP-based Data Transfer): a small reliable stream over UDP written
 * for this program's callers; not the original library.
 */
package udt;

import java.nio.ByteBuffer;

/**
 * A UDT packet. Wire format, big-endian: a 12-byte header, then the body.
 * <ul>
 * <li>word 0: data packet - its sequence number (top bit 0); control packet - 0x80000000 | type &lt;&lt; 16,
 * so the first byte of a UDT datagram is never 0xA0-0xAF, which IPv8 packets use</li>
 * <li>word 1: additional info of control packets (acknowledgement: next expected sequence number)</li>
 * <li>word 2: socket ID of the destination session</li>
 * </ul>
 */
public abstract class UDTPacket {

    /**
     * There is no timestamp word, so the header is 12 bytes here; UDT's packet header has four
     * 32-bit words, 16 bytes.
     */
    public static final int HEADER_SIZE = 12;
    protected static final byte[] NO_BODY = new byte[0];

    private long destinationID;
    private UDTSession session;

    /**
     * @return word 0 of the header
     */
    protected abstract int getFirstWord();

    /**
     * @return word 1 of the header
     */
    protected int getAdditionalInfo() {
        return 0;
    }

    protected byte[] getBody() {
        return NO_BODY;
    }

    protected static int controlWord(int type) {
        return 0x80000000 | (type << 16);
    }

    /**
     * @return the packet as sent over UDP
     */
    public byte[] getEncoded() {
        byte[] body = getBody();
        return ByteBuffer.allocate(HEADER_SIZE + body.length)
                .putInt(getFirstWord())
                .putInt(getAdditionalInfo())
                .putInt((int) destinationID)
                .put(body)
                .array();
    }

    public boolean isConnectionHandshake() {
        return false;
    }

    /**
     * @return true if the packet goes to the session's sender (acknowledgements), false for its
     *         receiver
     */
    public boolean forSender() {
        return false;
    }

    public long getDestinationID() {
        return destinationID;
    }

    public void setDestinationID(long destinationID) {
        this.destinationID = destinationID;
    }

    /**
     * @return session sending this packet (it gives the datagram address)
     */
    public UDTSession getSession() {
        return session;
    }

    public void setSession(UDTSession session) {
        this.session = session;
    }
}
