/*
 * Builds a signed tracker request that holds a service id, the sender's LAN and WAN addresses and
 * its verify key. On decode, the signature is checked with the key embedded in the message. The
 * service id must then equal the SHA-256 of that key, so a request is accepted only when the id
 * and the key match.
 */
package sk.dorvedor.slideshow.communication.payload;

import java.util.Arrays;

import org.apache.commons.codec.digest.DigestUtils;

import sk.dorvedor.slideshow.communication.IPv8;
import sk.dorvedor.slideshow.communication.PacketDecodingException;
import sk.dorvedor.slideshow.communication.address.IPAddress;
import sk.dorvedor.slideshow.communication.key.LibNaClPK;
import sk.dorvedor.slideshow.communication.key.LibNaClSK;
import sk.dorvedor.slideshow.communication.key.PrivateKey;
import sk.dorvedor.slideshow.communication.utils.PayloadSerializationUtils;

/**
 * Payload for a request to a tracker.
 */
public class TrackerRequestPayload implements Payload {

	public static final int TYPE = 164;

	private final byte[] serviceId;
	private final IPAddress sourceLanAddress;
	private final IPAddress sourceWanAddress;

	public TrackerRequestPayload(byte[] serviceId, IPAddress sourceLanAddress, IPAddress sourceWanAddress) {
		this.serviceId = serviceId;
		this.sourceLanAddress = sourceLanAddress;
		this.sourceWanAddress = sourceWanAddress;
	}

	public byte[] getServiceId() {
		return serviceId;
	}

	public IPAddress getSourceLanAddress() {
		return sourceLanAddress;
	}

	public IPAddress getSourceWanAddress() {
		return sourceWanAddress;
	}

	/**
	 * The layout is a 32-byte service id, two 7-byte addresses at 32 and 39, then the key from
	 * verifyKeyToBin at serviceId.length + 14, which is 46 for a 32-byte id. The buffer size
	 * assumes a 32-byte id, so serviceId must be exactly 32 bytes long.
	 */
	public byte[] serialize(PrivateKey privateKey) {
		byte[] verifyKey = privateKey.verifyKeyToBin();
		byte[] message = new byte[32 + 7 + 7 + verifyKey.length];
		System.arraycopy(serviceId, 0, message, 0, serviceId.length);
		System.arraycopy(PayloadSerializationUtils.serializeIpAddress(sourceLanAddress), 0, message, 32, 7);
		System.arraycopy(PayloadSerializationUtils.serializeIpAddress(sourceWanAddress), 0, message, 39, 7);
		System.arraycopy(verifyKey, 0, message, serviceId.length + 14, verifyKey.length);
		return PayloadSerializationUtils.packSignedMessage(message, privateKey);
	}

	public static TrackerRequestPayload deserialize(byte[] data, int offset) throws PacketDecodingException {
		// message is followed by a 64 byte signature
		int messageSize = 32 + 7 + 7 + LibNaClSK.BIN_PREFIX.length + 32;
		byte[] message = Arrays.copyOfRange(data, offset, offset + messageSize);
		byte[] signature = Arrays.copyOfRange(data, offset + messageSize, offset + messageSize + 64);
		byte[] serviceId = Arrays.copyOfRange(message, 0, 32);
		IPAddress sourceLanAddress = PayloadSerializationUtils.deserializeIpAddress(message, 32);
		IPAddress sourceWanAddress = PayloadSerializationUtils.deserializeIpAddress(message, 39);
		//PublicKey
		byte[] key = Arrays.copyOfRange(message, 46, message.length);
		//PublicKey should always be LibNaClPK, so fixing prefix
		key[1] = 0x31;
		// The signature covers the whole message, including the embedded key, and any mismatch
		// stops decoding before the service id is checked.
		if (!LibNaClPK.fromBin(key, IPv8.LAZY_SODIUM_INSTANCE).verify(signature, message)) {
			throw new PacketDecodingException("Invalid signature");
		}
		//serviceId should match the hash of the key with the prefix byte reset
		key[1] = 0x30;
		// The digest is taken with the key's second byte set to 0x30, not the 0x31 used for
		// verification. A 32-byte SHA-256 result is then compared byte by byte with the 32-byte
		// service id.
		if (!Arrays.equals(DigestUtils.sha256(key), serviceId)) {
			throw new PacketDecodingException("Invalid serviceId");
		}
		return new TrackerRequestPayload(serviceId, sourceLanAddress, sourceWanAddress);
	}
	
}
