/*
 * Stand-in for the UDT library (UDP-based Data Transfer): a small reliable stream over UDP written
 * for this program's callers; not the original library.
 */
package udt;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import udt.exception.UdtException;
import udt.packets.Acknowledgement;
import udt.packets.DataPacket;
import udt.packets.KeepAlive;
import udt.util.SequenceNumber;

/**
 * Sending side of a socket: numbers the data packets, keeps them until acknowledged, resends them
 * after the retransmission timeout or three duplicate acknowledgements, and limits the packets in
 * flight to the window.
 */
public class UDTSender {

    private static final Logger LOG = LoggerFactory.getLogger(UDTSender.class);
    private static final long KEEP_ALIVE_INTERVAL = 1000;

    private final UDTSocket socket;
    private final CongestionControl cc;
    /**
     * Unacknowledged packets by sequence number, in sending order.
     */
    private final Map<Long, Sent> unacked = new LinkedHashMap<>();
    private final long initialSequenceNumber;
    private long nextSequenceNumber;
    private long lastAck;
    private int duplicateAcks;
    private long lastSendTime = System.currentTimeMillis();
    private boolean closed;
    private IOException failure;

    private static final class Sent {
        private final DataPacket packet;
        private long sentAt;

        private Sent(DataPacket packet, long sentAt) {
            this.packet = packet;
            this.sentAt = sentAt;
        }
    }

    UDTSender(UDTSocket socket, long initialSequenceNumber) {
        this.socket = socket;
        this.cc = socket.getSession().cc;
        this.initialSequenceNumber = initialSequenceNumber;
        this.nextSequenceNumber = initialSequenceNumber;
        this.lastAck = initialSequenceNumber;
    }

    /**
     * Sends one data packet, waiting while the window is full.
     */
    synchronized void send(byte[] data) throws IOException {
        while (failure == null && !closed && unacked.size() >= cc.getWindow()) {
            try {
                wait(1000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while sending");
            }
        }
        checkOpen();
        DataPacket packet = new DataPacket(nextSequenceNumber, data);
        nextSequenceNumber = SequenceNumber.increment(nextSequenceNumber);
        long now = System.currentTimeMillis();
        unacked.put(packet.getSequenceNumber(), new Sent(packet, now));
        // The packet goes out as soon as the window has room; UDT also spaces data packets by a
        // sending period set by its congestion control, which this stub lacks.
        transmit(packet, now);
    }

    /**
     * Handles an acknowledgement from the other side.
     */
    public synchronized void receive(UDTPacket packet) {
        socket.getReceiver().resetEXPTimer();
        if (!(packet instanceof Acknowledgement)) {
            return;
        }
        long nextExpected = ((Acknowledgement) packet).getNextExpected();
        long now = System.currentTimeMillis();
        // Acknowledgements alone drive loss recovery here. One that moves forward frees packets,
        // and the third repeat of the same one resends the oldest packet, as TCP does. UDT learns
        // of losses from NAK reports instead.
        if (SequenceNumber.compare(nextExpected, lastAck) > 0
                && SequenceNumber.compare(nextExpected, nextSequenceNumber) <= 0) {
            Iterator<Sent> iterator = unacked.values().iterator();
            while (iterator.hasNext()) {
                Sent sent = iterator.next();
                if (SequenceNumber.compare(sent.packet.getSequenceNumber(), nextExpected) >= 0) {
                    break;
                }
                iterator.remove();
            }
            lastAck = nextExpected;
            duplicateAcks = 0;
            notifyAll();
        } else if (nextExpected == lastAck && !unacked.isEmpty() && ++duplicateAcks == 3) {
            // the packet the other side waits for is lost: send it again at once
            retransmit(unacked.values().iterator().next(), now);
        }
    }

    /**
     * Resends packets whose retransmission timeout expired and keeps an idle connection alive.
     */
    synchronized void tick(long now) {
        if (failure != null) {
            return;
        }
        long rto = cc.getRto();
        if (!unacked.isEmpty() && now - unacked.values().iterator().next().sentAt >= rto) {
            int budget = cc.getWindow();
            for (Sent sent : unacked.values()) {
                if (budget-- <= 0) {
                    break;
                }
                if (now - sent.sentAt >= rto) {
                    retransmit(sent, now);
                }
            }
        }
        if (!closed && now - lastSendTime >= KEEP_ALIVE_INTERVAL) {
            try {
                socket.sendPacket(new KeepAlive());
                lastSendTime = now;
            } catch (IOException ex) {
                LOG.debug("Can't send keep-alive: {}", ex.toString());
            }
        }
    }

    /**
     * Waits until every sent packet is acknowledged.
     *
     * @param timeout maximal wait in ms
     * @throws IOException if the connection failed or the wait timed out
     */
    synchronized void awaitAcked(long timeout) throws IOException {
        long end = System.currentTimeMillis() + timeout;
        while (!unacked.isEmpty() && failure == null) {
            long remaining = end - System.currentTimeMillis();
            if (remaining <= 0) {
                throw new UdtException("Data not acknowledged in " + timeout + " ms");
            }
            try {
                wait(remaining);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for acknowledgement");
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * @return true if any data was sent
     */
    synchronized boolean hasSent() {
        return nextSequenceNumber != initialSequenceNumber;
    }

    synchronized void fail(IOException ex) {
        if (failure == null) {
            failure = ex;
        }
        notifyAll();
    }

    synchronized void close() {
        closed = true;
        notifyAll();
    }

    private void checkOpen() throws IOException {
        if (failure != null) {
            throw failure;
        }
        if (closed) {
            throw new UdtException("Socket is closed");
        }
    }

    private void retransmit(Sent sent, long now) {
        sent.sentAt = now;
        try {
            transmit(sent.packet, now);
        } catch (IOException ex) {
            LOG.debug("Can't resend packet {}: {}", sent.packet.getSequenceNumber(), ex.toString());
        }
    }

    private void transmit(UDTPacket packet, long now) throws IOException {
        socket.sendPacket(packet);
        lastSendTime = now;
    }
}
