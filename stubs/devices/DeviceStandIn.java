/*
 * Common part of the device stand-ins (devices, not rebuilt): a TCP control port on 127.0.0.1 at the
 * port the caller sets, each connection served on its own thread, and the power state.
 */
package devices;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A device answering on a TCP control port.
 */
public abstract class DeviceStandIn {

    private ServerSocket serverSocket;
    protected volatile boolean powerOn;
    protected volatile String lastCommand;

    /**
     * Starts answering in a background thread.
     *
     * @param port TCP port, 0 for any free port
     * @return the port listened on
     */
    public synchronized int start(final int port) throws IOException {
        serverSocket = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        ServerSocket server = serverSocket;
        Thread thread = new Thread(() -> acceptLoop(server), getClass().getSimpleName());
        thread.start();
        return server.getLocalPort();
    }

    public synchronized void stop() throws IOException {
        if (serverSocket != null) {
            serverSocket.close();
            serverSocket = null;
        }
    }

    public boolean isPowerOn() {
        return powerOn;
    }

    /**
     * @return the last command received, or null
     */
    public String getLastCommand() {
        return lastCommand;
    }

    /**
     * Talks with one connected controller until it leaves.
     */
    protected abstract void serve(Socket socket);

    private void acceptLoop(final ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> serve(socket), getClass().getSimpleName() + "Connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException ex) {
                // closed
            }
        }
    }
}
