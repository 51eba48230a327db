/*
 * Holds an IPv4 address as four bytes plus a port and converts it to java.net types when a socket
 * needs one. The constructors refuse anything that isn't four bytes, and the byte array is copied
 * on the way in and out, so equals and hashCode, which use the bytes and the port, stay stable for
 * use as map keys.
 */
package sk.dorvedor.slideshow.communication.address;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * IPv4 address with port. Two addresses are equal when their 4 bytes and ports are equal.
 */
public class IPv4Address implements IPAddress {

    private final byte[] ip;
    private final int port;

    public IPv4Address(byte[] ip, int port) {
        if (ip.length != 4) {
            throw new IllegalArgumentException("IPv4 address needs 4 bytes, has " + ip.length);
        }
        // A copy, so a caller changing its array later can't change this address or its hash code.
        this.ip = ip.clone();
        this.port = port;
    }

    public IPv4Address(InetAddress address, int port) {
        // An IPv6 InetAddress gives 16 bytes and is refused with IllegalArgumentException.
        this(address.getAddress(), port);
    }

    /**
     * @param ip IPv4 address as text (a host name is resolved)
     * @param port port
     * @throws UnknownHostException if the address can't be resolved to IPv4
     */
    public IPv4Address(String ip, int port) throws UnknownHostException {
        // A host name is resolved here and may wait on a DNS lookup; a name that resolves to IPv6
        // first is refused.
        byte[] bytes = InetAddress.getByName(ip).getAddress();
        if (bytes.length != 4) {
            throw new UnknownHostException("Not an IPv4 address: " + ip);
        }
        this.ip = bytes;
        this.port = port;
    }

    @Override
    public SocketAddress toSocketAddress() throws UnknownHostException {
        return new InetSocketAddress(toInetAddress(), port);
    }

    @Override
    public InetAddress toInetAddress() throws UnknownHostException {
        return InetAddress.getByAddress(ip);
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String formatIp() {
        // "& 0xFF" turns each signed byte into 0 to 255; for example byte -64 prints as 192.
        return (ip[0] & 0xFF) + "." + (ip[1] & 0xFF) + "." + (ip[2] & 0xFF) + "." + (ip[3] & 0xFF);
    }

    @Override
    public byte[] getIp() {
        return ip.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IPv4Address)) {
            return false;
        }
        IPv4Address other = (IPv4Address) o;
        return port == other.port && Arrays.equals(ip, other.ip);
    }

    @Override
    public int hashCode() {
        // The port is stored as given and only takes part in equality and hashing.
        return 31 * Arrays.hashCode(ip) + port;
    }

    @Override
    public String toString() {
        return formatIp() + ":" + port;
    }
}
