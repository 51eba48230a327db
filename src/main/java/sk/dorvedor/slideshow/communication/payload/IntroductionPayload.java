/*
 * Holds the fields shared by the introduction request and response payloads and encodes them into
 * one signed message. Subclasses call serializeInternal, which appends the service id, the two
 * encoded addresses, the map and the public key in that order, then passes the bytes to
 * packSignedMessage. Their deserialize methods must read the same fields in the same order.
 */
package sk.dorvedor.slideshow.communication.payload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import sk.dorvedor.slideshow.communication.PacketDecodingException;
import sk.dorvedor.slideshow.communication.address.IPAddress;
import sk.dorvedor.slideshow.communication.key.PrivateKey;
import sk.dorvedor.slideshow.communication.utils.PayloadSerializationUtils;

/**
 * Payload for introduction packets.
 */
public abstract class IntroductionPayload implements Payload {

	private final byte[] serviceId;
	private final IPAddress lanAddress;
	private final IPAddress wanAddress;
	private final Map<String, String> additionalInfo;
	private final byte[] publicKey;

	public IntroductionPayload(byte[] serviceId,
			IPAddress lanAddress,
			IPAddress wanAddress,
			Map<String, String> additionalInfo,
			byte[] publicKey) {
		this.serviceId = serviceId;
		this.lanAddress = lanAddress;
		this.wanAddress = wanAddress;
		this.additionalInfo = additionalInfo;
		this.publicKey = publicKey;
	}

	public byte[] getServiceId() {
		return serviceId;
	}

	public IPAddress getLanAddress() {
		return lanAddress;
	}

	public IPAddress getWanAddress() {
		return wanAddress;
	}

	public Map<String, String> getAdditionalInfo() {
		return additionalInfo;
	}

	public byte[] getPublicKey() {
		return publicKey;
	}

	/**
	 * The field order here is the wire format, so any reordering must be mirrored in both subclass
	 * deserialize methods. An IOException from the stream or the map encoder is rethrown as
	 * PacketDecodingException, with the cause kept.
	 */
	protected byte[] serializeInternal(PrivateKey privateKey) throws PacketDecodingException {
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			outputStream.write(serviceId);
			outputStream.write(PayloadSerializationUtils.serializeIpAddress(lanAddress));
			outputStream.write(PayloadSerializationUtils.serializeIpAddress(wanAddress));
			PayloadSerializationUtils.serializeMap(additionalInfo, outputStream);
			outputStream.write(publicKey);
			return PayloadSerializationUtils.packSignedMessage(outputStream.toByteArray(), privateKey);
		} catch (IOException ex) {
			throw new PacketDecodingException("Can't encode packet", ex);
		}
	}

}
