/*
 * Stand-in for the UDT library (UDP-based Data Transfer): a small reliable stream over UDP written
 * for this program's callers; not the original library.
 */
package udt.packets;

import udt.UDTPacket;

/**
 * Sent when a session has been idle, so that the other side knows it is still there.
 */
public class KeepAlive extends UDTPacket {

    public static final int TYPE = 1;

    @Override
    protected int getFirstWord() {
        return controlWord(TYPE);
    }
}
