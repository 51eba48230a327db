package sk.dorvedor.slideshow.network;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Class to obtain networking information like IP address
 */
public class NetworkInfoResolver {

    /**
     * Returns the first IPv4 address of the first up, non-loopback interface, in enumeration
     * order. If no such address exists or the interfaces can't be read, the IP address stays
     * unset.
     */
    public static NetworkInfo getInfo() {
        NetworkInfo result = new NetworkInfo();
        try {
            // iterate over the network interfaces known to java
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                // we shouldn't care about loopback or inactive interfaces
                if (iface.isLoopback() || !iface.isUp()) {
                    continue;
                }
                // iterate over the addresses associated with the interface
                Enumeration<InetAddress> addresses = iface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress inetAddress = addresses.nextElement();
                    // only IPv4 addresses are used
                    if (inetAddress instanceof Inet4Address) {
                        // set the results
                        result.setIpAddress(inetAddress.getHostAddress());
                        // The first match wins and later interfaces are never examined.
                        return result;
                    }
                }
            }
        } catch (SocketException e) {
            // interfaces can't be read, return what we have
        }
        return result;
    }

}
