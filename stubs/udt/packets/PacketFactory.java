/*
 * Stand-in for the UDT library (UDP-based Data Transfer): a small reliable stream over UDP written
 * for this program's callers; not the original library.
 */
package udt.packets;

import java.nio.ByteBuffer;
import java.util.Arrays;

import sk.dorvedor.slideshow.communication.key.PrivateKey;

import udt.UDTPacket;

/**
 * Decodes received datagrams into packets (format in {@link UDTPacket}).
 */
public final class PacketFactory {

    private PacketFactory() {
    }

    /**
     * @param data datagram buffer
     * @param offset start of the datagram in the buffer
     * @param length datagram length
     * @param privateKey the receiver's key; this stand-in sends packets unencrypted, so it is not
     *        used
     * @return decoded packet
     * @throws IllegalArgumentException if the datagram is not a valid UDT packet
     */
    public static UDTPacket createPacket(byte[] data, int offset, int length, PrivateKey privateKey) {
        if (length < UDTPacket.HEADER_SIZE) {
            throw new IllegalArgumentException("UDT packet too short: " + length + " B");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data, offset, length);
        int firstWord = buffer.getInt();
        long additionalInfo = buffer.getInt() & 0xFFFFFFFFL;
        long destinationID = buffer.getInt() & 0xFFFFFFFFL;

        UDTPacket packet;
        if ((firstWord & 0x80000000) == 0) {
            packet = new DataPacket(firstWord, Arrays.copyOfRange(data, offset + UDTPacket.HEADER_SIZE, offset + length));
        } else {
            int type = (firstWord >>> 16) & 0x7FFF;
            switch (type) {
                case ConnectionHandshake.TYPE:
                    if (buffer.remaining() < ConnectionHandshake.BODY_SIZE) {
                        throw new IllegalArgumentException("UDT handshake too short: " + length + " B");
                    }
                    packet = ConnectionHandshake.decode(buffer);
                    break;
                case KeepAlive.TYPE:
                    packet = new KeepAlive();
                    break;
                case Acknowledgement.TYPE:
                    packet = new Acknowledgement(additionalInfo);
                    break;
                case Shutdown.TYPE:
                    packet = new Shutdown();
                    break;
                default:
                    throw new IllegalArgumentException("Unknown UDT control packet type " + type);
            }
        }
        packet.setDestinationID(destinationID);
        return packet;
    }
}
