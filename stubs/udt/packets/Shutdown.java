/*
 * Stand-in for the UDT library (UDP-based Data Transfer): a small reliable stream over UDP written
 * for this program's callers; not the original library.
 */
package udt.packets;

import udt.UDTPacket;

/**
 * Tells the other side that the session is closed.
 */
public class Shutdown extends UDTPacket {

    public static final int TYPE = 5;

    @Override
    protected int getFirstWord() {
        return controlWord(TYPE);
    }
}
