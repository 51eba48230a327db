/*
 * Stand-in for the UDT library (UDP-based Data Transfer): a small reliable stream over UDP written
 * for this program's callers; not the original library.
 */
package udt;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import udt.exception.UdtException;
import udt.packets.ConnectionHandshake;
import udt.packets.Shutdown;

/**
 * Reliable, ordered byte stream of a connected session, with an input and an output stream.
 * Bytes written are sent at once (one data packet per datagram-sized piece); closing waits until
 * they are acknowledged, then tells the other side with a shutdown packet.
 */
public class UDTSocket implements Closeable {

    private static final Logger LOG = LoggerFactory.getLogger(UDTSocket.class);
    private static final long TICK_INTERVAL = 20;
    private static final long CLOSE_TIMEOUT = 5000;
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "UDT timer thread");
        thread.setDaemon(true);
        return thread;
    });

    private final AbstractUDPEndPoint endpoint;
    private final UDTSession session;
    private final UDTSender sender;
    private final UDTReceiver receiver;
    private final InputStream inputStream = new UDTInputStream();
    private final OutputStream outputStream = new UDTOutputStream();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final ScheduledFuture<?> timer;

    public UDTSocket(AbstractUDPEndPoint endpoint, UDTSession session) {
        this.endpoint = endpoint;
        this.session = session;
        // The handshake that completed the connection on the client holds the initial sequence
        // number the server took, which differs from ours if an earlier handshake was answered.
        if (session.lastPacket instanceof ConnectionHandshake) {
            session.setInitialSequenceNumber(((ConnectionHandshake) session.lastPacket).getInitialSeqNo());
        }
        this.sender = new UDTSender(this, session.getInitialSequenceNumber());
        this.receiver = new UDTReceiver(this, session.getInitialSequenceNumber());
        this.timer = TIMER.scheduleWithFixedDelay(this::tick, TICK_INTERVAL, TICK_INTERVAL, TimeUnit.MILLISECONDS);
    }

    public UDTSender getSender() {
        return sender;
    }

    public UDTReceiver getReceiver() {
        return receiver;
    }

    public UDTSession getSession() {
        return session;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Waits until every byte written is acknowledged by the other side.
     */
    public void flush() throws IOException {
        sender.awaitAcked(CLOSE_TIMEOUT);
    }

    /**
     * Closes the socket. If the connection was used and the other side is still there, written
     * data is first delivered (at most {@value #CLOSE_TIMEOUT} ms) and the other side told.
     */
    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        if (session.getState() == 2 && (sender.hasSent() || receiver.hasReceived())) {
            try {
                sender.awaitAcked(CLOSE_TIMEOUT);
            } catch (IOException ex) {
                LOG.debug("Closing {} with undelivered data: {}", session, ex.toString());
            }
            try {
                // sent twice, a lost shutdown leaves the other side waiting for its EXP timer
                sendPacket(new Shutdown());
                sendPacket(new Shutdown());
            } catch (IOException ex) {
                LOG.debug("Can't send shutdown to {}: {}", session.getDestination(), ex.toString());
            }
        }
        sender.close();
        receiver.clear();
        release();
        if (session.getState() == 2) {
            session.setState(4);
        }
        LOG.debug("Closed {}", session);
    }

    /**
     * Addresses the packet to the other side of the session and sends it.
     */
    void sendPacket(UDTPacket packet) throws IOException {
        packet.setSession(session);
        packet.setDestinationID(session.getDestination().getSocketID());
        endpoint.doSend(packet);
    }

    /**
     * The session was shut down by the other side (state 4) or became invalid (99).
     */
    void sessionEnded(int state) {
        if (closed.get()) {
            return;
        }
        receiver.stop();
        sender.fail(new UdtException(state == 4 ? "Connection closed by the other side" : "Connection failed"));
        release();
    }

    private void release() {
        timer.cancel(false);
        // a session given a new socket (repeated handshake) stays registered for it
        if (session.getSocket() == this || session.getSocket() == null) {
            endpoint.sessions.remove(session.getSocketID(), session);
        }
    }

    private void tick() {
        try {
            long now = System.currentTimeMillis();
            if (receiver.isExpired(now)) {
                LOG.info("Nothing received from {} in {} ms, closing", session.getDestination(), UDTReceiver.EXP_TIMEOUT);
                UdtException ex = new UdtException("Connection to " + session.getDestination().getAddress() + " timed out");
                sender.fail(ex);
                receiver.fail(ex);
                release();
            } else {
                sender.tick(now);
            }
        } catch (RuntimeException ex) {
            LOG.warn("Error in UDT timer of {}", session, ex);
        }
    }

    @Override
    public String toString() {
        return "UDTSocket[" + session + "]";
    }

    private class UDTInputStream extends InputStream {

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return receiver.read(b, off, len);
        }

        @Override
        public int available() {
            return receiver.available();
        }
    }

    private class UDTOutputStream extends OutputStream {

        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            int payloadSize = session.getDatagramSize() - UDTPacket.HEADER_SIZE;
            while (len > 0) {
                int n = Math.min(len, payloadSize);
                sender.send(Arrays.copyOfRange(b, off, off + n));
                off += n;
                len -= n;
            }
        }
    }
}
