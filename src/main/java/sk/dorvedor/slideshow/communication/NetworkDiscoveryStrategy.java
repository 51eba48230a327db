package sk.dorvedor.slideshow.communication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.communication.address.IPv4Address;
import sk.dorvedor.slideshow.communication.strategy.Strategy;

/**
 * Strategy for DiscoveryCommunity.
 * Registers new peers from local network.
 */
public class NetworkDiscoveryStrategy extends Strategy<DiscoveryCommunity> {

    private static final Logger LOG = LoggerFactory.getLogger(NetworkDiscoveryStrategy.class);

    public NetworkDiscoveryStrategy(DiscoveryCommunity community) {
        super(community);
    }

    /**
     * Intentionally empty. Discovery here is driven from outside through registerDevice.
     */
    @Override
    public void takeStep() {
    }

    /**
     * Sends discovery packet to provided IP address to discover peers from same LAN.
     *
     * @param ipAddress IP address of discovered device.
     * @param port Port of discovered device.
     */
    public void registerDevice(String ipAddress, int port) {
        // Any failure, including an unparsable address, is logged and swallowed so the caller
        // keeps going.
        try {
            IPv4Address address = new IPv4Address(ipAddress, port);
            community.sendIntroductionRequestPacket(address);
        } catch (Exception ex) {
            LOG.error("Can't register device {}", ipAddress, ex);
        }
    }
}
