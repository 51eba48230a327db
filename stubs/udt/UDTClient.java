/*
 * Stand-in for the UDT library (UDP-based Data Transfer): a small reliable stream over UDP written
 * for this program's callers; not the original library.
 */
package udt;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

import sk.dorvedor.slideshow.communication.Peer;

import udt.exception.UdtException;
import udt.packets.Destination;

/**
 * Client end of a UDT connection, opened through an endpoint's UDP socket.
 */
public class UDTClient implements Closeable {

    private final AbstractUDPEndPoint endpoint;
    private final int methodId;
    private ClientSession session;

    /**
     * @param endpoint endpoint whose UDP socket carries the connection
     * @param methodId what the connection is for, told to the server in the handshake
     */
    public UDTClient(AbstractUDPEndPoint endpoint, int methodId) {
        this.endpoint = endpoint;
        this.methodId = methodId;
    }

    /**
     * Connects to the peer's UDT endpoint (about 10 s of handshakes at most).
     *
     * @throws UdtException if the server does not answer
     */
    public void connect(InetAddress address, int port, Peer peer) throws IOException, InterruptedException {
        ClientSession clientSession = new ClientSession(endpoint, new Destination(address, port), peer, methodId);
        endpoint.addSession(clientSession.getSocketID(), clientSession);
        try {
            clientSession.connect();
            // the state turns to 2 just before the receiving thread creates the socket
            for (int i = 0; clientSession.getSocket() == null && clientSession.getState() == 2 && i < 1000; i++) {
                Thread.sleep(1);
            }
            if (clientSession.getSocket() == null) {
                throw new UdtException("Can't connect to " + address + ":" + port);
            }
        } catch (IOException | InterruptedException | RuntimeException ex) {
            endpoint.sessions.remove(clientSession.getSocketID(), clientSession);
            throw ex;
        }
        session = clientSession;
    }

    /**
     * Sends the data (waiting only while the window is full).
     */
    public void send(byte[] data) throws IOException {
        getOutputStream().write(data);
    }

    /**
     * Waits until all data sent is acknowledged.
     */
    public void flush() throws IOException {
        socket().flush();
    }

    public InputStream getInputStream() throws IOException {
        return socket().getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket().getOutputStream();
    }

    @Override
    public void close() {
        if (session != null && session.getSocket() != null) {
            session.getSocket().close();
        }
    }

    private UDTSocket socket() throws UdtException {
        if (session == null || session.getSocket() == null) {
            throw new UdtException("Not connected");
        }
        return session.getSocket();
    }

    @Override
    public String toString() {
        return "UDTClient[" + session + "]";
    }
}
