/*
 * Stand-in for the UDT library (UDP-based Data Transfer): a small reliable stream over UDP written
 * for this program's callers; not the original library.
 */
package udt;

/**
 * A fixed window of packets in flight and a fixed retransmission timeout.
 */
public class CongestionControl {

    /**
     * Fixed at 500 ms for every session; UDT derives its timeout from measured round-trip times.
     */
    private static final long RTO = 500;

    private final int window;

    public CongestionControl(long maxWindow) {
        this.window = (int) maxWindow;
    }

    /**
     * Called when a session starts; the window and timeout are fixed.
     */
    public void init() {
    }

    /**
     * @return number of data packets that may be unacknowledged
     */
    int getWindow() {
        return window;
    }

    /**
     * @return retransmission timeout in ms
     */
    long getRto() {
        return RTO;
    }
}
