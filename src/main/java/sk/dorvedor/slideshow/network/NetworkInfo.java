/*
 * Holds the device's IP address and gateway as plain mutable strings, set through the setters and
 * read through the getters; toString prints both, with null values shown as "null".
 */
package sk.dorvedor.slideshow.network;

/**
 * Networking information of the device, as found by {@link NetworkInfoResolver}. A value that
 * could not be found stays null.
 */
public class NetworkInfo {

    /**
     * IPv4 address of the device, e.g. "192.168.1.20"
     */
    private String ipAddress;

    /**
     * IPv4 address of the default gateway
     */
    private String gateway;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    @Override
    public String toString() {
        return "NetworkInfo{ipAddress=" + ipAddress + ", gateway=" + gateway + "}";
    }
}
