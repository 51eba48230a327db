/*
 * Stand-in for the UDT library (UDP-based Data Transfer): a small reliable stream over UDP written
 * for this program's callers; not the original library.
 */
package udt.packets;

import udt.UDTPacket;

/**
 * Packet carrying a piece of the byte stream.
 */
public class DataPacket extends UDTPacket {

    private final long sequenceNumber;
    private final byte[] data;

    public DataPacket(long sequenceNumber, byte[] data) {
        this.sequenceNumber = sequenceNumber;
        this.data = data;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    protected int getFirstWord() {
        return (int) (sequenceNumber & 0x7FFFFFFFL);
    }

    @Override
    protected byte[] getBody() {
        return data;
    }
}
