/*
 * Answers every port-mapping request as if no router could help: opening or closing a port always
 * returns false, and the gateway and external address lookups always return null. Nothing is
 * stored, so each call is independent and can be repeated; the only side effect is a debug log
 * line.
 */
package sk.dorvedor.slideshow.communication.upnp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for UPnP port mapping. A real mapping asks the network's router (an Internet Gateway
 * Device), which is not part of this program; this class makes no mapping at all: every request
 * reports that no port was opened and that no gateway or external address is known, so the
 * callers fall back to WAN estimation through trackers.
 */
public final class UPnP {

    private static final Logger LOG = LoggerFactory.getLogger(UPnP.class);

    private UPnP() {
    }

    /**
     * Forgets any gateway found before; nothing is cached here.
     */
    public static void resetGatewaySearch() {
        // no gateway search is made, so there is nothing to reset
    }

    /**
     * @param port local UDP port
     * @return always false: no mapping was made
     */
    public static boolean openPortUDP(int port) {
        // Callers can't tell from false whether a router exists, only that no mapping was made.
        LOG.debug("UPnP is not available, no mapping was made for UDP port {}", port);
        return false;
    }

    /**
     * @param port local UDP port
     * @return always false: no mapping existed
     */
    public static boolean closePortUDP(int port) {
        LOG.debug("UPnP is not available, no mapping to remove for UDP port {}", port);
        return false;
    }

    /**
     * @return null, no gateway is known
     */
    public static String getDefaultGatewayIP() {
        // Callers must cope with null here, because no gateway is ever reported.
        return null;
    }

    /**
     * @return null, no external address is known
     */
    public static String getExternalIP() {
        return null;
    }
}
