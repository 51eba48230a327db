/*
 * Stand-in for the UDT library (UDP-based Data Transfer): a small reliable stream over UDP written
 * for this program's callers; not the original library.
 */
package udt;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import udt.packets.Acknowledgement;
import udt.packets.DataPacket;
import udt.util.SequenceNumber;

/**
 * Receiving side of a socket: puts data packets back in order, acknowledges them and hands the
 * bytes to the input stream. Ends the connection when nothing came from the other side for
 * {@value #EXP_TIMEOUT} ms (the EXP timer).
 */
public class UDTReceiver {

    static final long EXP_TIMEOUT = 20_000;
    /**
     * Unread bytes above which new data is dropped (the sender sends it again later).
     */
    private static final int MAX_BUFFERED = 4 * 1024 * 1024;

    private final UDTSocket socket;
    private final long maxAhead;
    private final Map<Long, byte[]> outOfOrder = new HashMap<>();
    private final ArrayDeque<byte[]> buffer = new ArrayDeque<>();
    private long expected;
    private int readPosition;
    private int buffered;
    private boolean dataReceived;
    private boolean stopped;
    private IOException failure;
    private volatile long lastReceived = System.currentTimeMillis();

    UDTReceiver(UDTSocket socket, long initialSequenceNumber) {
        this.socket = socket;
        this.expected = initialSequenceNumber;
        this.maxAhead = socket.getSession().flowWindowSize * 2;
    }

    /**
     * Handles a packet from the other side; data packets are acknowledged.
     */
    public void receive(UDTPacket packet) throws IOException {
        resetEXPTimer();
        if (!(packet instanceof DataPacket)) {
            return;
        }
        DataPacket data = (DataPacket) packet;
        long ack;
        synchronized (this) {
            if (stopped) {
                return;
            }
            dataReceived = true;
            long distance = SequenceNumber.compare(data.getSequenceNumber(), expected);
            if (distance == 0) {
                if (buffered > MAX_BUFFERED) {
                    return;
                }
                deliver(data.getData());
                byte[] next;
                while ((next = outOfOrder.remove(expected)) != null) {
                    deliver(next);
                }
                notifyAll();
            } else if (distance > 0 && distance < maxAhead) {
                outOfOrder.putIfAbsent(data.getSequenceNumber(), data.getData());
            }
            ack = expected;
        }
        // Every data packet is answered at once with an acknowledgement of the next expected
        // number, even a duplicate or one out of order. UDT acknowledges on a timer and reports
        // losses with NAK packets, which this stub never sends.
        socket.sendPacket(new Acknowledgement(ack));
    }

    /**
     * Something came from the other side: restarts the EXP timer.
     */
    public void resetEXPTimer() {
        lastReceived = System.currentTimeMillis();
    }

    /**
     * Stops receiving; a reader gets the bytes already received, then the end of the stream.
     */
    public synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    boolean isExpired(long now) {
        return now - lastReceived > EXP_TIMEOUT;
    }

    synchronized boolean hasReceived() {
        return dataReceived;
    }

    synchronized void fail(IOException ex) {
        if (failure == null) {
            failure = ex;
        }
        stopped = true;
        notifyAll();
    }

    synchronized int available() {
        return buffered;
    }

    synchronized int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        while (buffer.isEmpty() && !stopped) {
            try {
                wait();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while reading");
            }
        }
        if (buffer.isEmpty()) {
            if (failure != null) {
                throw failure;
            }
            return -1;
        }
        int count = 0;
        while (count < len && !buffer.isEmpty()) {
            byte[] chunk = buffer.peekFirst();
            int n = Math.min(len - count, chunk.length - readPosition);
            System.arraycopy(chunk, readPosition, b, off + count, n);
            count += n;
            readPosition += n;
            if (readPosition == chunk.length) {
                buffer.removeFirst();
                readPosition = 0;
            }
        }
        buffered -= count;
        return count;
    }

    /**
     * Drops unread data after the socket was closed here.
     */
    synchronized void clear() {
        buffer.clear();
        outOfOrder.clear();
        buffered = 0;
        readPosition = 0;
        stop();
    }

    private void deliver(byte[] data) {
        if (data.length > 0) {
            buffer.addLast(data);
            buffered += data.length;
        }
        expected = SequenceNumber.increment(expected);
    }
}
