/*
 * Sends PJLink commands over a TCP connection that is opened on demand and shared under one lock.
 * start connects once, and writeMessage reconnects whenever no socket is open. connect reads the
 * greeting, keeps the authentication digest for the first command, and starts one reader thread
 * per connection. Each reader forwards reply lines and, when its stream ends, closes the
 * connection only if it is still the current one. The socket and digest are touched only under the
 * lock. active and state are volatile so other threads can read them.
 */
package sk.dorvedor.slideshow.driver.pjlink;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.driver.HardwareService;

/**
 * Hardware driver which uses the PJLink protocol (class 1) over TCP, port 4352 by default.
 * <p>
 * On connect the projector greets with "PJLINK 0" (no authentication) or "PJLINK 1 &lt;random&gt;".
 * With authentication the first command of the connection is prefixed with the MD5 hex digest of
 * the random text followed by the password. Commands are lines ended by CR, for example
 * "%1POWR 1", and so are the replies, for example "%1POWR=OK". A CR is added to a request that
 * lacks it, and each reply line is passed to the read listener without its CR.
 * <p>
 * The projector closes an idle connection after about 30 s, so the connection is opened when a
 * command is sent and no connection is open.
 */
public class PJLinkService implements HardwareService {

    private static final Logger LOG = LoggerFactory.getLogger(PJLinkService.class);
    private static final int CONNECT_TIMEOUT = 3000;
    /**
     * Applies only while the greeting is read; after that the socket waits without a timeout.
     */
    private static final int GREETING_TIMEOUT = 5000;
    private static final byte CR = '\r';

    /**
     * The lock is held during the whole of connect, so a writeMessage can block for up to the
     * connect and greeting timeouts together, about 8 s.
     */
    private final Object lock = new Object();
    private final ReadListener readListener;
    private final String host;
    private final int port;
    private final String password;

    private volatile boolean shouldRun;
    private volatile boolean active;
    private volatile String state = "Stopped";
    /**
     * Holds the current connection, or null. Reader threads compare their own socket against it
     * before closing anything.
     */
    private Socket socket;
    /**
     * Digest to put before the next command; null when the connection needs none.
     */
    private String authPrefix;

    public PJLinkService(final ReadListener readListener, final String host, final int port, final String password) {
        this.readListener = readListener;
        this.host = host;
        this.port = port;
        this.password = password;
    }

    /**
     * Connects once to check the projector. A failure is only logged; the next command tries again.
     */
    @Override
    public void start() {
        shouldRun = true;
        synchronized (lock) {
            try {
                connect();
            } catch (IOException ex) {
                LOG.warn("Can't connect to PJLink device {}:{}: {}", host, port, ex.toString());
            }
        }
    }

    @Override
    public void stop() {
        // Cleared before taking the lock, so a writeMessage that gets the lock later returns false
        // instead of reconnecting.
        shouldRun = false;
        synchronized (lock) {
            closeConnection();
        }
        active = false;
        state = "Stopped";
    }

    @Override
    public boolean writeMessage(final byte[] data) {
        synchronized (lock) {
            if (!shouldRun) {
                return false;
            }
            try {
                // Lazy reconnect after the projector's idle close or an earlier failure.
                if (socket == null) {
                    connect();
                }
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                if (authPrefix != null) {
                    message.write(authPrefix.getBytes(StandardCharsets.US_ASCII));
                    // Cleared after one use, so only the first command of a connection carries the
                    // digest. closeConnection also clears it, so each new connection gets a fresh
                    // one from connect.
                    authPrefix = null;
                }
                message.write(data);
                // An empty command is sent as just the prefix (if any) and a CR. For example,
                // "%1POWR 1" is sent as its 8 bytes plus a CR.
                if (data.length == 0 || data[data.length - 1] != CR) {
                    message.write(CR);
                }
                OutputStream out = socket.getOutputStream();
                // The prefix, command and CR are built into one array and written with one call.
                out.write(message.toByteArray());
                out.flush();
                return true;
            } catch (IOException ex) {
                LOG.warn("Can't send PJLink command to {}:{}: {}", host, port, ex.toString());
                state = "Disconnected: " + ex;
                active = false;
                // Dropping the socket makes the next writeMessage reconnect.
                closeConnection();
                return false;
            }
        }
    }

    @Override
    public String getState() {
        return state;
    }

    /**
     * @return true if the last connection was accepted, even if the projector has closed it since
     */
    @Override
    public boolean isActive() {
        return active;
    }

    /**
     * Opens the connection, reads the greeting and starts reading the replies. Called under lock.
     */
    private void connect() throws IOException {
        // Closing first means the old reader thread finds that socket is no longer its own and
        // leaves the new connection open.
        closeConnection();
        Socket newSocket = new Socket();
        try {
            newSocket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            newSocket.setSoTimeout(GREETING_TIMEOUT);
            newSocket.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(newSocket.getInputStream());
            // A greeting timeout throws SocketTimeoutException, an IOException handled by the
            // catch below.
            String greeting = readLine(in);
            if (greeting == null) {
                throw new IOException("Connection closed before greeting");
            }
            if (greeting.equals("PJLINK 0")) {
                authPrefix = null;
            } else if (greeting.startsWith("PJLINK 1 ")) {
                // The digest is the 32-character lower-case hex MD5 of the random text followed by
                // the password.
                authPrefix = DigestUtils.md5Hex(greeting.substring("PJLINK 1 ".length()) + password);
            } else if (greeting.equals("PJLINK ERRA")) {
                throw new IOException("Authentication error");
            } else {
                throw new IOException("Unexpected greeting '" + greeting + "'");
            }
            // Zero means no timeout, so the reader waits quietly between replies until the
            // projector closes the connection.
            newSocket.setSoTimeout(0);
            socket = newSocket;
            active = true;
            state = "Connected to " + host + ":" + port + (authPrefix != null ? " with authentication" : "");
            // The thread captures the new socket and stream rather than the field, so it keeps its
            // own connection's identity.
            Thread thread = new Thread(() -> readLoop(newSocket, in), "PJLinkReadThread");
            thread.setDaemon(true);
            thread.start();
        } catch (IOException ex) {
            // socket was already set to null at the start of connect, so a failed attempt leaves
            // no connection behind.
            newSocket.close();
            active = false;
            state = "Disconnected: " + ex;
            throw ex;
        }
    }

    /**
     * Passes every reply line to the listener until the projector closes the connection.
     */
    private void readLoop(final Socket readSocket, final InputStream in) {
        try {
            String line;
            while ((line = readLine(in)) != null) {
                // A wrong digest is answered with this line after the first command. The line is
                // still passed on to the listener.
                if (line.equals("PJLINK ERRA")) {
                    LOG.warn("PJLink device {}:{} refused the password", host, port);
                    active = false;
                    state = "Authentication error";
                }
                readListener.onNewData(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException ex) {
            LOG.trace("PJLink connection to {}:{} ended: {}", host, port, ex.toString());
        } finally {
            synchronized (lock) {
                // Prevents an old reader from closing a connection opened after its own.
                if (socket == readSocket) {
                    closeConnection();
                }
            }
        }
    }

    /**
     * Called under lock.
     */
    private void closeConnection() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
                // pass - closing anyway
            }
            socket = null;
        }
        // Cleared even when no socket was open.
        authPrefix = null;
    }

    /**
     * Reads one line ended by CR; a LF is skipped. Returns null at the end of the stream.
     */
    private static String readLine(final InputStream in) throws IOException {
        // CR ends a line, and a LF is dropped wherever it appears. For example, "%1POWR=OK\r\n"
        // gives "%1POWR=OK", and its LF is skipped at the start of the next read. A bare CR gives
        // "" and not null, so the read loop keeps going. Bytes at the end of the stream without a
        // CR are still returned.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == CR) {
                return line.toString(StandardCharsets.UTF_8);
            }
            if (b != '\n') {
                line.write(b);
            }
        }
        return line.size() > 0 ? line.toString(StandardCharsets.UTF_8) : null;
    }
}
