/*
 * Stand-in for the UDT library (UDP-based Data Transfer): a small reliable stream over UDP written
 * for this program's callers; not the original library.
 */
package udt;

/**
 * Window-based congestion control (slow start, then additive increase; halving on loss) and the
 * retransmission timeout from measured round-trip times.
 */
public class CongestionControl {

    private static final int INITIAL_WINDOW = 16;
    private static final long INITIAL_RTO = 500;
    private static final long MIN_RTO = 100;
    private static final long MAX_RTO = 4000;

    private final long maxWindow;
    private double window;
    private double slowStartThreshold;
    private double smoothedRtt;
    private double rttVariation;
    private long rto;

    public CongestionControl(long maxWindow) {
        this.maxWindow = maxWindow;
        init();
    }

    /**
     * Starts again from the initial window and timeout.
     */
    public synchronized void init() {
        window = INITIAL_WINDOW;
        slowStartThreshold = maxWindow;
        smoothedRtt = -1;
        rttVariation = 0;
        rto = INITIAL_RTO;
    }

    /**
     * @return number of data packets that may be unacknowledged
     */
    synchronized int getWindow() {
        return (int) Math.max(2, Math.min(window, maxWindow));
    }

    /**
     * @return retransmission timeout in ms
     */
    synchronized long getRto() {
        return rto;
    }

    /**
     * @param packets number of newly acknowledged packets
     * @param rttSample round-trip time in ms of a packet sent once, -1 if none
     */
    synchronized void onAck(int packets, long rttSample) {
        if (rttSample >= 0) {
            if (smoothedRtt < 0) {
                smoothedRtt = rttSample;
                rttVariation = rttSample / 2.0;
            } else {
                rttVariation = 0.75 * rttVariation + 0.25 * Math.abs(smoothedRtt - rttSample);
                smoothedRtt = 0.875 * smoothedRtt + 0.125 * rttSample;
            }
            rto = Math.max(MIN_RTO, Math.min(MAX_RTO, (long) (smoothedRtt + 4 * rttVariation)));
        }
        window += window < slowStartThreshold ? packets : packets / window;
        window = Math.min(window, maxWindow);
    }

    /**
     * A packet was lost: halves the window.
     */
    synchronized void onLoss() {
        slowStartThreshold = Math.max(2, window / 2);
        window = slowStartThreshold;
    }

    /**
     * The retransmission timer expired: halves the window and doubles the timeout.
     */
    synchronized void onTimeout() {
        onLoss();
        rto = Math.min(MAX_RTO, rto * 2);
    }
}
