/*
 * Wires up this device's IPv8 peer-to-peer stack for one group code and reads the result back as
 * device lists. start() configures the shared tracker list, loads or creates the device key, and
 * builds the UDP/UDT endpoint, SlideshowCommunity, discovery and UPnP strategies before starting
 * IPv8. stop() tears them down and nulls them, and isRunning() reports whether ipv8 is set. The
 * device-listing methods read the community's Network and so need start() to have run first.
 * Incoming UDT sessions are routed to processUdtRequests, which bridges HTTP method sessions to
 * the HTTP server on separate threads.
 */
package sk.dorvedor.slideshow.communication;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.communication.address.IPv4Address;
import sk.dorvedor.slideshow.communication.key.LibNaClSK;
import sk.dorvedor.slideshow.communication.key.PrivateKey;
import sk.dorvedor.slideshow.communication.strategy.Strategy;
import sk.dorvedor.slideshow.communication.udt.UdtEndpoint;
import sk.dorvedor.slideshow.communication.upnp.UPnP;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.CryptUtils;

import udt.UDTClient;
import udt.UDTSession;
import udt.UDTSocket;

@SuppressWarnings("PMD.TooManyMethods")
class Ipv8CommunicationServer {

    private static final Logger LOG = LoggerFactory.getLogger(Ipv8CommunicationServer.class);

    /**
     * Short keys looked up in a peer's additionalInfo map by mapToDeviceInfo to fill the matching
     * DeviceInfo fields.
     */
    public static final String CODE_DEVICE_ID = "id";
    public static final String CODE_DEVICE_NAME = "nm";
    public static final String CODE_APP_VERSION = "vr";
    public static final String CODE_APP_VERSION_CODE = "vc";
    public static final String CODE_WEB_URL = "ur";
    public static final String CODE_CURRENT_PANELS = "pn";
    /**
     * UDT method id used both when opening an outgoing client in getUdtClient and when accepting
     * incoming sessions in processUdtRequests, so the two sides must agree on it.
     */
    private static final int UDT_METHOD_HTTP = 10;

    private final String code;
    private IPv8 ipv8;
    private SlideshowCommunity community;
    private NetworkDiscoveryStrategy networkDiscoveryStrategy;
    private int ipv8Port;
    /**
     * Set by setupTrackers: true only when the two tracker addresses were added.
     */
    private boolean publicTrackerEnabled;
    private UdtEndpoint udtEndpoint;

    Ipv8CommunicationServer(String code) {
        this.code = code;
    }

    /**
     * setupTrackers runs first because it clears and refills the shared
     * Community.TRACKER_ADDRESSES list. The UDT endpoint gets its key and session consumer before
     * ipv8.start(), so incoming sessions are handled from the start.
     */
    synchronized void start() throws UnknownHostException, SocketException {
        setupTrackers();

        // Setup ipv8
        UdpEndpoint udpEndpoint = new UdpEndpoint();
        udtEndpoint = udpEndpoint.getUdtEndpoint();
        PrivateKey privateKey = loadPrivateKey();
        Peer peer = new Peer(privateKey.getPublicKey());
        udtEndpoint.setPrivateKey(privateKey);
        udtEndpoint.setServerSessionConsumer(this::processUdtRequests);
        // The community's service id is the SHA-256 of the verify key's binary form, and that key
        // was loaded or generated with the seed derived from the group code.
        byte[] serviceId = DigestUtils.sha256(privateKey.verifyKeyToBin());
        community = new SlideshowCommunity(serviceId, privateKey);
        networkDiscoveryStrategy = new NetworkDiscoveryStrategy(community);
        ipv8 = new IPv8(peer, udpEndpoint, community, networkDiscoveryStrategy, new UPnPCheckStrategy(community));
        ipv8.start();
        ipv8Port = udpEndpoint.getSocketPort();
    }

    /**
     * Searches the currently known peers for one whose hex mid equals deviceMid and connects a UDT
     * client to that peer's current address. Returns null when no peer matches.
     */
    UDTClient getUdtClient(String deviceMid) throws IOException, InterruptedException {
        for (Peer peer : community.network.getPeers()) {
            if (peer.getMidAsString().equals(deviceMid)) {
                UDTClient client = this.udtEndpoint.getClient(UDT_METHOD_HTTP);
                client.connect(peer.getAddress().toInetAddress(), peer.getAddress().getPort(), peer);
                return client;
            }
        }
        return null;
    }

    /**
     * The null check on ipv8 makes repeated calls harmless. The UPnP UDP mapping is released for
     * the port recorded in start().
     */
    synchronized void stop() {
        if (ipv8 != null) {
            LOG.info("Stopping ipv8 communication server");
            this.udtEndpoint.close();
            UPnP.closePortUDP(ipv8Port);
            ipv8.stop();
            ipv8 = null;
            community = null;
            networkDiscoveryStrategy = null;
        }
    }

    SlideshowCommunity getCommunity() {
        return community;
    }

    int getIpv8Port() {
        return ipv8Port;
    }

    String getDeviceMid() {
        return community.getNetwork().getMyPeer().getMidAsString();
    }

    /**
     * Returns list of devices discovered through LAN/WAN
     *
     * @return List of discovered devices
     */
    List<DeviceInfo> getDevices() {
        // Puts every known peer, mapped with full details, plus one entry for this device into the
        // list and sorts it by DeviceInfo's natural order.
        List<DeviceInfo> result = new ArrayList<>();
        for (Peer p : community.getNetwork().getPeers()) {
            result.add(mapToDeviceInfo(p, true));
        }
        result.add(mapToDeviceInfoLocal(true));
        Collections.sort(result);
        return result;
    }

    /**
     * Returns list of devices discovered through LAN for sync
     *
     * @return List of discovered devices
     */
    List<DeviceInfo> getDevicesForSync() {
        List<DeviceInfo> result = new ArrayList<>();
        for (Peer p : community.getNetwork().getPeers()) {
            // Only peers whose current address equals their LAN address count as same-LAN and are
            // listed, without mid, IP or version details.
            if (p.getAddress().equals(p.getLanAddress())) {
                result.add(mapToDeviceInfo(p, false));
            }
        }
        result.add(mapToDeviceInfoLocal(false));
        Collections.sort(result);
        return result;
    }

    /**
     * Returns number of devices discovered through LAN/WAN
     *
     * @return number of discovered devices
     */
    int getDeviceCount() {
        // Counts only remote peers, so it is one less than the size of getDevices(), which also
        // adds the local device.
        return community.getNetwork().getNumPeers();
    }

    /**
     * The method reference binds the current strategy when this method runs. The consumer keeps
     * using that instance after stop() clears the field, and calling this before start() throws
     * NullPointerException.
     */
    BiConsumer<String, Integer> getDeviceDiscoveredConsumer() {
        return networkDiscoveryStrategy::registerDevice;
    }

    boolean isPublicTrackerEnabled() {
        return publicTrackerEnabled;
    }

    /**
     * Outcome depends on the group code when the tracker setting is on. "DEFAULT_GROUP_CODE" or an
     * 11-character code leaves the list empty, so only LAN works. A code of 12 or more characters
     * adds both fixed tracker addresses on port 6097.
     */
    private void setupTrackers() throws UnknownHostException {
        Community.TRACKER_ADDRESSES.clear();
        publicTrackerEnabled = false;
        if (UserSettings.COMMUNICATION_TRACKER_ENABLED.getBoolean()) {
            // For default group code the tracker is not used
            if (code.equals("DEFAULT_GROUP_CODE")) {
                LOG.warn("Default group code is used, only communication through LAN is enabled");

            } else if (code.length() < 12) {
                LOG.warn("Group code has less than 12 characters, only communication through LAN is enabled");

            } else {
                Community.TRACKER_ADDRESSES.add(new IPv4Address("203.0.113.1", 6097));
                Community.TRACKER_ADDRESSES.add(new IPv4Address("203.0.113.2", 6097));
                publicTrackerEnabled = true;
            }
        }
    }

    private PrivateKey loadPrivateKey() {
        // Load private key or generate new one
        byte[] verifyKeySeed = DigestUtils.sha256(code.getBytes(StandardCharsets.UTF_8));
        String privateKeyString = SystemSettings.getPrivateKey();
        if (privateKeyString != null) {
            try {
                byte[] privateKeyBytes = CryptUtils.decryptPasswordToBytes(privateKeyString);
                return LibNaClSK.fromBin(privateKeyBytes, verifyKeySeed,
                        IPv8.LAZY_SODIUM_INSTANCE);
            } catch (Exception ex) {
                // Any failure to decrypt or parse falls through to generation, and the new key
                // then overwrites the stored setting.
                LOG.error("Can't load communication private key, regenerating", ex);
            }
        }
        PrivateKey privateKey = LibNaClSK.generate(IPv8.LAZY_SODIUM_INSTANCE, verifyKeySeed);
        SystemSettings.setPrivateKey(CryptUtils.encryptPassword(privateKey.keyToBin()));
        return privateKey;
    }

    /**
     * Processes incoming UDT requests from other devices.
     *
     * @param session Incoming session
     */
    void processUdtRequests(UDTSession session) {
        // Sessions with the HTTP method id are handed to a tunnel handler that reads and writes
        // the UDT socket streams, with the remote address passed along.
        if (session.getMethodId() == UDT_METHOD_HTTP) {
            UDTSocket socket = session.getSocket();
            HttpServer.TunnelHandler tunnelHandler = HttpServer.getHttpInstance().getTunnelHandler(
                    socket.getInputStream(), socket.getOutputStream(),
                    socket.getSession().getDestination().getAddress());
            LOG.trace("Starting new HTTP handler for socket {}", socket);
            // Each session runs on its own thread so the endpoint's callback returns at once. The
            // finally block closes the socket even if the handler throws.
            new Thread(() -> {
                try {
                    tunnelHandler.run();
                } finally {
                    IOUtils.closeQuietly(socket);
                }
            }, "UDT-HttpServer thread").start();
        } else {
            LOG.warn("Unknown UDT methodId={} from {}", session.getMethodId(), session.getPeer());
            // Sessions with any other method id are rejected by closing their socket right away.
            IOUtils.closeQuietly(session.getSocket());
        }
    }

    public boolean isRunning() {
        return ipv8 != null;
    }

    public String getCode() {
        return code;
    }

    /**
     * The name and current panels are always filled. A panel payload that fails to deserialize is
     * logged and left unset while the other fields are still filled. The remaining details are
     * added only when full is true.
     */
    private DeviceInfo mapToDeviceInfo(Peer peer, boolean full) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDeviceName(peer.getAdditionalInfo().get(CODE_DEVICE_NAME));
        if (peer.getAdditionalInfo().containsKey(CODE_CURRENT_PANELS)) {
            try {
                deviceInfo.setCurrentPanels(
                        PanelStateUtils.deserializeCurrentPanels(peer.getAdditionalInfo().get(CODE_CURRENT_PANELS)));
            } catch (Exception ex) {
                LOG.warn("Can't deserialize current panels for {}", peer, ex);
            }
        }
        if (full) {
            deviceInfo.setDeviceMid(peer.getMidAsString());
            // A peer reached through its LAN address is tagged " (local)" and same-LAN, otherwise
            // " (WAN)".
            if (peer.getAddress().equals(peer.getLanAddress())) {
                deviceInfo.setIpAddress(peer.getAddress().formatIp() + " (local)");
                deviceInfo.setSameLan(true);
            } else {
                deviceInfo.setIpAddress(peer.getAddress().formatIp() + " (WAN)");
                deviceInfo.setSameLan(false);
            }
            // A peer that has never responded reports 0 as its last contact, and a missing version
            // code also becomes 0.
            deviceInfo.setLastContact(peer.getLastResponse() != null ? peer.getLastResponse() : 0);
            deviceInfo.setRoundTrip(peer.getAveragePing());
            deviceInfo.setDeviceId(peer.getAdditionalInfo().get(CODE_DEVICE_ID));
            deviceInfo.setAppVersion(peer.getAdditionalInfo().get(CODE_APP_VERSION));
            String appVersionCode = peer.getAdditionalInfo().get(CODE_APP_VERSION_CODE);
            deviceInfo.setAppVersionCode(appVersionCode != null ? Integer.parseInt(appVersionCode) : 0);
            deviceInfo.setWebUrl(peer.getAdditionalInfo().get(CODE_WEB_URL));
        }
        return deviceInfo;
    }

    /**
     * Builds this device's entry from local settings and running panels instead of peer data. Last
     * contact is the current time and same-LAN is always true when full is set.
     */
    private DeviceInfo mapToDeviceInfoLocal(boolean full) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDeviceName(UserSettings.DEVICE_NAME.getString());
        deviceInfo.setCurrentPanels(PanelStateUtils.getLocalCurrentPanels());
        if (full) {
            deviceInfo.setDeviceMid(getDeviceMid());
            deviceInfo.setLastContact(System.currentTimeMillis());
            deviceInfo.setDeviceId(PlatformDependentFactory.getDeviceId());
            deviceInfo.setAppVersion(BuildInfo.VERSION);
            deviceInfo.setAppVersionCode(PlatformDependentFactory.getVersionCode());
            deviceInfo.setWebUrl("http://" + PlatformDependentFactory.getNetworkInfo().getIpAddress() +
                    HttpServer.getActualHttpPort());
            deviceInfo.setSameLan(true);
        }
        return deviceInfo;
    }

    /**
     * Each IPv8 step asks the community to check UPnP. The cast relies on start() passing a
     * SlideshowCommunity.
     */
    private static class UPnPCheckStrategy extends Strategy<DiscoveryCommunity> {

        public UPnPCheckStrategy(DiscoveryCommunity community) {
            super(community);
        }

        @Override
        public void takeStep() {
            ((SlideshowCommunity) community).checkUPnP();
        }
    }
}
