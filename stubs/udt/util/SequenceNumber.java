/*
 * Stand-in for the UDT library (UDP-based Data Transfer): a small reliable stream over UDP written
 * for this program's callers; not the original library.
 */
package udt.util;

import java.security.SecureRandom;

/**
 * Packet sequence numbers: 31 bits, wrapping around from 2^31 - 1 to 0.
 */
public final class SequenceNumber {

    public static final long MAX = 0x7FFFFFFFL;
    private static final SecureRandom RANDOM = new SecureRandom();

    private SequenceNumber() {
    }

    /**
     * @return random initial sequence number in 1 .. 2^30
     */
    public static long random() {
        return 1 + RANDOM.nextInt(1 << 30);
    }

    /**
     * @return the sequence number following seq
     */
    public static long increment(long seq) {
        return (seq + 1) & MAX;
    }

    /**
     * Wrap-aware comparison: seq1 is before seq2 when it lies less than half the number space
     * behind it.
     *
     * @return negative, zero or positive as seq1 is before, equal to or after seq2
     */
    public static long compare(long seq1, long seq2) {
        long diff = (seq1 - seq2) & MAX;
        return diff == 0 ? 0 : diff < (1L << 30) ? diff : diff - (MAX + 1);
    }
}
