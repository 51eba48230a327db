/*
 * Stand-in for the UDT library (UDP-based Data Transfer): a small reliable stream over UDP written
 * for this program's callers; not the original library.
 */
package udt.packets;

import udt.UDTPacket;

/**
 * Cumulative acknowledgement: every data packet before the given sequence number has arrived.
 */
public class Acknowledgement extends UDTPacket {

    public static final int TYPE = 2;
    private final long nextExpected;

    public Acknowledgement(long nextExpected) {
        this.nextExpected = nextExpected;
    }

    public long getNextExpected() {
        return nextExpected;
    }

    @Override
    protected int getFirstWord() {
        return controlWord(TYPE);
    }

    @Override
    protected int getAdditionalInfo() {
        // Unlike a UDT ACK, no body: the next expected number travels in the additional-info word.
        return (int) nextExpected;
    }

    @Override
    public boolean forSender() {
        return true;
    }
}
