/*
 * Keeps a TCP connection to a device and splits its output into responses by silence. start runs
 * this object on a daemon thread. run connects, publishes the socket in a volatile field and reads
 * with a 100 ms timeout, passing the collected bytes to the listener after each quiet gap. When
 * the connection ends, the field is cleared and the thread waits RECONNECT_DELAY before trying
 * again. writeMessage writes on the caller's thread to whatever socket is current. stop closes
 * that socket and interrupts the thread to end the loop.
 */
package sk.dorvedor.slideshow.driver.telnet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.driver.HardwareService;

/**
 * Hardware driver which talks to the device over a plain TCP connection (telnet-like control
 * port). Requests are written as they are given. Received bytes are passed to the read listener
 * as one block once the device has been silent for {@link #FRAME_GAP} ms, so a reply of several
 * TCP segments arrives as one response. The connection is kept open and re-established after it
 * fails.
 */
public class TelnetService implements HardwareService, Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(TelnetService.class);
    private static final int CONNECT_TIMEOUT = 3000;
    /**
     * Waited after every ended or failed connection, including a clean close by the device.
     */
    private static final long RECONNECT_DELAY = 5000L;
    /**
     * Silence in milliseconds which ends one response.
     */
    private static final int FRAME_GAP = 100;

    private final ReadListener readListener;
    private final String host;
    private final int port;

    private volatile boolean shouldRun;
    /**
     * Set by the connection thread and read by callers. It is null while disconnected or
     * reconnecting.
     */
    private volatile Socket socket;
    private volatile String state = "Stopped";
    private Thread thread;

    public TelnetService(final ReadListener readListener, final String host, final int port) {
        this.readListener = readListener;
        this.host = host;
        this.port = port;
    }

    @Override
    public void start() {
        shouldRun = true;
        state = "Connecting to " + host + ":" + port;
        thread = new Thread(this, "TelnetThread");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void stop() {
        shouldRun = false;
        // Closing the socket makes the blocked read fail, and the interrupt wakes the reconnect
        // sleep.
        closeSocket(socket);
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        state = "Stopped";
    }

    @Override
    public boolean writeMessage(final byte[] data) {
        // A local copy, because the connection thread may set the field to null at any moment.
        Socket current = socket;
        if (current == null) {
            LOG.warn("Telnet connection to {}:{} is not active, can't send message", host, port);
            return false;
        }
        try {
            OutputStream out = current.getOutputStream();
            out.write(data);
            out.flush();
            return true;
        } catch (IOException ex) {
            LOG.warn("Can't send message to {}:{}: {}", host, port, ex.toString());
            // The read loop notices the closed socket and reconnects.
            closeSocket(current);
            return false;
        }
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public boolean isActive() {
        Socket current = socket;
        // True only between publishing the socket at connect and clearing it in finally.
        return current != null && current.isConnected() && !current.isClosed();
    }

    @Override
    public void run() {
        while (shouldRun) {
            // try-with-resources closes the socket on every exit path.
            try (Socket newSocket = new Socket()) {
                newSocket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
                newSocket.setSoTimeout(FRAME_GAP);
                newSocket.setTcpNoDelay(true);
                // Published only after the options are set.
                socket = newSocket;
                state = "Connected to " + host + ":" + port;
                LOG.info("Telnet connected to {}:{}", host, port);
                readLoop(newSocket.getInputStream());
                state = "Disconnected, connection closed by " + host + ":" + port;
            } catch (IOException ex) {
                // After stop, the failure caused by closing the socket is expected, and the state
                // stop set is left as it is.
                if (shouldRun) {
                    state = "Disconnected: " + ex;
                    LOG.warn("Telnet connection to {}:{} failed: {}", host, port, ex.toString());
                }
            } finally {
                // Cleared before the delay, so writeMessage refuses to send while reconnecting.
                socket = null;
            }
            try {
                // With the device offline, an attempt is made about every 5 s, plus up to 3 s of
                // connect timeout.
                Thread.sleep(RECONNECT_DELAY);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag and ends the thread; stop relies on this to end the
                // loop.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Reads until the device closes the connection. Bytes are collected until a read times out,
     * then passed on as one block.
     */
    private void readLoop(final InputStream in) throws IOException {
        // Kept across timeouts, so segments arriving less than 100 ms apart join into one block.
        // Segments 150 ms apart become two blocks.
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (shouldRun) {
            try {
                int read = in.read(buffer);
                if (read < 0) {
                    // The end of the stream sends whatever is left before returning.
                    flush(pending);
                    return;
                }
                pending.write(buffer, 0, read);
            } catch (SocketTimeoutException ex) {
                // A quiet gap with nothing collected sends nothing. A device that never pauses for
                // 100 ms keeps growing this buffer.
                flush(pending);
            }
        }
    }

    /**
     * Resetting lets the same buffer collect the next response.
     */
    private void flush(final ByteArrayOutputStream pending) {
        if (pending.size() > 0) {
            readListener.onNewData(pending.toByteArray());
            pending.reset();
        }
    }

    private static void closeSocket(final Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
                // pass - closing anyway
            }
        }
    }
}
