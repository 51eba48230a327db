package sk.dorvedor.slideshow.utils;

import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads MAC addresses of the network interfaces and formats them as "0A:1B:2C:3D:4E:5F".
 */
public class NetworkFormatterUtils {

    private static final Logger LOG = LoggerFactory.getLogger(NetworkFormatterUtils.class);

    /**
     * Gets the MAC address of the interface in use: the first interface that is up, is not a
     * loopback and has an IPv4 address (the same one whose IP address the device reports).
     *
     * @return formatted MAC address, or "" if there is no such interface
     */
    public static String getMacAddress() {
        try {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (iface.isLoopback() || !iface.isUp()) {
                    continue;
                }
                boolean hasIpv4 = Collections.list(iface.getInetAddresses()).stream()
                        .anyMatch(address -> address instanceof Inet4Address);
                if (hasIpv4) {
                    return format(iface.getHardwareAddress());
                }
            }
        } catch (SocketException ex) {
            LOG.warn("Can't read network interfaces: {}", ex.toString());
        }
        return "";
    }

    /**
     * Gets the MAC address the device is known by for provisioning. It must not change with the
     * connection in use, so it is taken from the physical interface with the lowest index, up or
     * not.
     *
     * @return formatted MAC address, or "" if there is no physical interface
     */
    public static String getMacAddressFromProvisioning() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            interfaces.sort(Comparator.comparingInt(NetworkInterface::getIndex));
            for (NetworkInterface iface : interfaces) {
                if (iface.isLoopback() || iface.isVirtual()) {
                    continue;
                }
                byte[] address = iface.getHardwareAddress();
                if (address != null && address.length == 6) {
                    return format(address);
                }
            }
        } catch (SocketException ex) {
            LOG.warn("Can't read network interfaces: {}", ex.toString());
        }
        return "";
    }

    private static String format(byte[] address) {
        if (address == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte part : address) {
            if (builder.length() > 0) {
                builder.append(':');
            }
            builder.append(String.format(Locale.US, "%02X", part));
        }
        return builder.toString();
    }

    private NetworkFormatterUtils() {
    }
}
