/*
 * Describes a network endpoint as raw IP bytes and a port, convertible to java.net address types
 * and to text.
 */
package sk.dorvedor.slideshow.communication.address;

import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public interface IPAddress {
    public SocketAddress toSocketAddress() throws UnknownHostException;

    public InetAddress toInetAddress() throws UnknownHostException;

    public int getPort();

    public String formatIp();

    public byte[] getIp();
}
