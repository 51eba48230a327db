/*
 * Stand-in for the UDT library (UDP-based Data Transfer): a small reliable stream over UDP written
 * for this program's callers; not the original library.
 */
package udt.packets;

import java.net.InetAddress;

/**
 * The other end of a session: its UDP address and port and its UDT socket ID.
 */
public class Destination {

    private final InetAddress address;
    private final int port;
    private volatile long socketID;

    public Destination(InetAddress address, int port) {
        this.address = address;
        this.port = port;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public long getSocketID() {
        return socketID;
    }

    public void setSocketID(long socketID) {
        this.socketID = socketID;
    }

    @Override
    public String toString() {
        return "Destination[" + address.getHostAddress() + ":" + port + ", socketID=" + socketID + "]";
    }
}
