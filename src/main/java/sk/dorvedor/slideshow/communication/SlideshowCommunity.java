/*
 * Carries API commands between peers on top of peer discovery, and manages a UPnP port mapping for
 * the node. The constructor registers handlers for three packet types. sendApi sends a command
 * with no reply, while sendApiWithResponse tags the request with a correlation id and blocks in
 * AsyncCommandHelper until processApiResponse publishes the matching reply. Incoming requests go
 * to the platform API service, and a reply is returned only for type 171. UPnP is set up again
 * when the LAN address changes and on periodic checkUPnP calls; on success the router's external
 * address overrides the WAN estimate.
 */
package sk.dorvedor.slideshow.communication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.JsonUtils;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.communication.address.IPAddress;
import sk.dorvedor.slideshow.communication.address.IPv4Address;
import sk.dorvedor.slideshow.communication.key.PrivateKey;
import sk.dorvedor.slideshow.communication.message.ApiRequestMessage;
import sk.dorvedor.slideshow.communication.message.ApiResponseMessage;
import sk.dorvedor.slideshow.communication.upnp.UPnP;
import sk.dorvedor.slideshow.communication.utils.Hex;
import sk.dorvedor.slideshow.exception.ApiException;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.settings.UserSettings;

public class SlideshowCommunity extends DiscoveryCommunity {
	private static final Logger LOG = LoggerFactory.getLogger(SlideshowCommunity.class);
	/**
	 * Milliseconds sendApiWithResponse waits for a reply, which is 20 seconds.
	 */
	private static final int RESPONSE_TIMEOUT = 20_000;
	/**
	 * Shared by all instances; incrementAndGet yields 1 first, so awaited requests get ids from 1
	 * upward while replies are never awaited for id 0.
	 */
	private static final AtomicLong MESSAGE_ID_GENERATOR = new AtomicLong();

	/**
	 * Each type is the first packet byte: 170 is a command without reply, 171 expects a reply, and
	 * 172 carries the reply.
	 */
	private static final int API_MESSAGE_ID = 170;
	private static final int API_REQUEST_MESSAGE_ID = 171;
	private static final int API_RESPONSE_MESSAGE_ID = 172;

	private final PrivateKey privateKey;
	private boolean upnpActive;
	private String upnpRouterIp;
	/**
	 * Seconds from the monotonic clock, starting at construction, so the first periodic checkUPnP
	 * fires no sooner than 600 s later unless a LAN change calls setUPnP first.
	 */
	private long lastUPnPcheck = System.nanoTime() / 1_000_000_000L;

	public SlideshowCommunity(byte[] serviceId, PrivateKey privateKey) {
		super(serviceId);
		// Types 170 and 171 share one handler, which reads the type byte to decide whether to
		// reply.
		addPacketHandler(API_MESSAGE_ID, this::processApiRequest);
		addPacketHandler(API_REQUEST_MESSAGE_ID, this::processApiRequest);
		addPacketHandler(API_RESPONSE_MESSAGE_ID, this::processApiResponse);
		this.privateKey = privateKey;
		LOG.info("Prepared communication community with serviceId={}", Hex.encodeHexString(serviceId));
	}

	/**
	 * Send command to devices specified by their MIDs. API method
	 *
	 * @param deviceMids list of target devices by their MID
	 * @param operation  operation name
	 * @param params     parameters of the command
	 * @return always true
	 */
	public boolean sendApi(List<String> deviceMids, String operation, Map<String, String> params) {
		// Id 0 because no reply is awaited for this message.
		ApiRequestMessage message = new ApiRequestMessage(0, operation, params);
		// Our own MID runs the command in-process, yet the peer loop still runs, so other listed
		// devices get it too.
		if (deviceMids.contains(network.getMyPeer().getMidAsString())) {
			// Local
			processCommand(message);
		}

		for (Peer peer : network.getPeers()) {
			if (deviceMids.contains(peer.getMidAsString())) {
				// A failure for one peer is logged and the loop goes on, so the true result says
				// nothing about delivery.
				try {
					byte[] bytes = serializePacket(API_MESSAGE_ID, message.serialize(peer.getPublicKey()));
					LOG.trace("Sending data {} to {}", message, peer.getAddress());
					send(peer, bytes);
				} catch (Exception ex) {
					LOG.error("Can't send data {} to {}", message,  peer);
				}
			}
		}
		return true;
	}

	/**
	 * Send command to device specified by ID, waiting up to {@value sk.dorvedor.slideshow.communication.SlideshowCommunity#RESPONSE_TIMEOUT} ms
	 * for response. API method
	 *
	 * @param deviceMid target device by their MID
	 * @param operation operation name
	 * @param params    parameters of the command
	 * @return response of the command if received in time, null otherwise
	 */
	public String sendApiWithResponse(String deviceMid, String operation, Map<String, String> params) {
		// A fresh id lets processApiResponse route the reply back to this call.
		ApiRequestMessage message = new ApiRequestMessage(MESSAGE_ID_GENERATOR.incrementAndGet(), operation, params);
		// The local case skips the network and returns the JSON result at once, or null when
		// processing failed or gave no result.
		if (deviceMid.equals(network.getMyPeer().getMidAsString())) {
			// Local
			return processCommandWithResponse(message).getResponse();
		}

		for (Peer peer : network.getPeers()) {
			if (peer.getMidAsString().equals(deviceMid)) {
				try {
					byte[] bytes = serializePacket(API_REQUEST_MESSAGE_ID, message.serialize(peer.getPublicKey()));
					LOG.info("Sending data {} to {}", message, peer.getAddress());
					send(peer, bytes);
				} catch (Exception ex) {
					LOG.error("Can't send data {} to {}", message,  peer);
					return null;
				}

				// Blocks the calling thread up to RESPONSE_TIMEOUT; null means no reply arrived in
				// time. Only the first peer with a matching MID is tried.
				ApiResponseMessage response = (ApiResponseMessage) AsyncCommandHelper.awaitResponse(message.getCorrelationId(), RESPONSE_TIMEOUT);
				return response != null ? response.getResponse() : null;
			}
		}
		// Reached when no known peer has the requested MID.
		return null;
	}

	@Override
	public Map<String, String> getAdditionalInfo() {
		Map<String, String> result = new HashMap<>();
		result.put("nm", UserSettings.DEVICE_NAME.getString());
		result.put("id", PlatformDependentFactory.getDeviceId());
		result.put("vr", BuildInfo.VERSION);
		result.put("vc", Integer.toString(PlatformDependentFactory.getVersionCode()));
		result.put("ur", "http://" + PlatformDependentFactory.getNetworkInfo().getIpAddress() + HttpServer.getActualHttpPort());
		// If the panels can't be serialized, "pn" is left out but the other entries are still
		// returned.
		try {
			result.put("pn", PanelStateUtils.serializeCurrentPanels());
		} catch (Exception ex) {
			LOG.warn("Can't serialize current panels", ex);
		}

		return result;
	}

	/**
	 * Get external IP of the device based on WAN estimation log
	 *
	 * @return IP address or "unknown"
	 */
	public String getExternalIp() {
		IPAddress estimatedWan = network.getWanEstimationLog().estimateWan();
		// Falls back to "unknown" when the log gives no estimate.
		return estimatedWan != null ? estimatedWan.formatIp() : "unknown";
	}

	public boolean isUpnpActive() {
		return upnpActive;
	}

	public String getUpnpRouterIp() {
		return upnpRouterIp;
	}

	private boolean processCommand(ApiRequestMessage message) {
		// Returns false only for ApiException; any other exception from the service reaches the
		// caller.
		try {
			PlatformDependentFactory.getApiService().process(message.getOperation(), message.getParams(), true);
			return true;
		} catch (ApiException ex) {
			LOG.warn("Can't process command message", ex);
		}
		return false;
	}

	private ApiResponseMessage processCommandWithResponse(ApiRequestMessage message) {
		try {
			Object result = PlatformDependentFactory.getApiService().process(message.getOperation(), message.getParams(), true);
			// A null service result gives a successful reply with no body; otherwise the result is
			// sent as JSON.
			return new ApiResponseMessage(message.getCorrelationId(), true, result != null ? JsonUtils.INSTANCE.toJson(result) : null);
		} catch (ApiException ex) {
			LOG.warn("Can't process command message", ex);
		}
		// The failure reply keeps the correlation id so the waiting sender wakes at once instead
		// of timing out.
		return new ApiResponseMessage(message.getCorrelationId(), false, null);
	}

	/**
	 * Callback for incoming data
	 */
	private void processApiRequest(Packet packet) {
		try {
			// The lookup also refreshes the peer's last-response time; packets from unknown peers
			// are dropped.
			Peer peer = getPeerAndUpdateLastResponse(packet);
			if (peer == null) {
				LOG.warn("Received message from unknown peer: {}, address: {}", Hex.encodeHexString(packet.getPeerMid()), packet.getAddress());
				return;
			}

			// The message is read from offset 21 of the packet data using this node's private key.
			ApiRequestMessage request = ApiRequestMessage.deserialize(packet.getData(), 21, privateKey);
			LOG.trace("Received command {} from {}", request.getOperation(), packet.getAddress());

			// Packet type: 170 is a command without response, 171 expects a response
			if (packet.getData()[0] == (byte) API_MESSAGE_ID) {
				processCommand(request);
			} else {
				ApiResponseMessage response = processCommandWithResponse(request);
				// The reply is serialized for the requesting peer's public key and sent back to
				// that same peer.
				byte[] bytes = serializePacket(SlideshowCommunity.API_RESPONSE_MESSAGE_ID, response.serialize(peer.getPublicKey()));
				send(peer, bytes);
			}
		} catch (PacketDecodingException ex) {
			LOG.warn("Can't decode command message from {}", packet.getAddress(), ex);
		}
	}

	/**
	 * Callback for incoming data
	 */
	private void processApiResponse(Packet packet) {
		try {
			Peer peer = getPeerAndUpdateLastResponse(packet);
			if (peer == null) {
				LOG.warn("Received message from unknown peer: {}, address: {}", Hex.encodeHexString(packet.getPeerMid()), packet.getAddress());
				return;
			}

			ApiResponseMessage message = ApiResponseMessage.deserialize(packet.getData(), 21, privateKey);
			LOG.trace("Received response {} from {}", message.getCorrelationId(), packet.getAddress());
			// Wakes the sendApiWithResponse call waiting on this correlation id, if it has not
			// timed out; any failure here is only logged.
			AsyncCommandHelper.publishResponse(message.getCorrelationId(), message);
		} catch (Exception ex) {
			LOG.warn("Can't decode response message from {}", packet.getAddress(), ex);
		}
	}

	@Override
	public void onEstimatedLanChanged(IPAddress address) {
		// Only a real change acts, resetting the gateway search so UPnP finds the router of the
		// new network.
		if (!address.equals(estimatedLanAddress)) {
			super.onEstimatedLanChanged(address);
			UPnP.resetGatewaySearch();
			setUPnP();
		}
	}

	/**
	 * Checks the UPnP configuration
	 */
	public void checkUPnP() {
		long now = System.nanoTime() / 1_000_000_000L;
		// Refresh after 2700 s while active, 600 s otherwise. Example: active with last check at
		// 1000 s, a call at 3701 s gives 2701 > 2700, so setUPnP runs.
		if ((upnpActive && now - lastUPnPcheck > 45 * 60) || (!upnpActive && now - lastUPnPcheck > 10 * 60)) {
			setUPnP();
		}
	}

	private void setUPnP() {
		// With the tracker disabled or no LAN address, nothing changes, and lastUPnPcheck stays
		// old, so each later checkUPnP call tries again.
		if (UserSettings.COMMUNICATION_TRACKER_ENABLED.getBoolean() && estimatedLanAddress != null) {
			// Maps the same port as the local UDP socket, so the WAN address is the router's
			// external IP with that port.
			boolean upnpOpened = UPnP.openPortUDP(estimatedLanAddress.getPort());
			upnpRouterIp = UPnP.getDefaultGatewayIP();
			String externalIp = UPnP.getExternalIP();
			if (upnpOpened && externalIp != null) {
				try {
					IPv4Address wanAddress = new IPv4Address(externalIp, estimatedLanAddress.getPort());
					LOG.debug("UPnP gateway {} opened address {}", upnpRouterIp, wanAddress);
					// The override makes getExternalIp report the mapped address.
					network.getWanEstimationLog().setOverrideWanAddress(wanAddress);
					upnpActive = true;
				} catch (Exception ex) {
					LOG.error("Can't set UPnP", ex);
				}
			} else {
				LOG.trace("UPnP was not set up (externalIp={}, upnpOpened={})", externalIp, upnpOpened);
				// Clearing the override returns WAN estimation to the log.
				network.getWanEstimationLog().setOverrideWanAddress(null);
				UPnP.resetGatewaySearch();
				upnpActive = false;
				upnpRouterIp = null;
			}
			// Recorded whether the mapping succeeded or failed, restarting the interval in
			// checkUPnP.
			lastUPnPcheck = System.nanoTime() / 1_000_000_000;
		}
	}

	@Override
	protected PrivateKey getPrivateKey() {
		return privateKey;
	}
}
