/*
 * Response variant of the introduction payload, tagged by TYPE 161. Its encoding and decoding are
 * identical to the request variant; only the type constant and the class returned differ.
 */
package sk.dorvedor.slideshow.communication.payload;

import java.util.Arrays;
import java.util.Map;

import sk.dorvedor.slideshow.communication.PacketDecodingException;
import sk.dorvedor.slideshow.communication.address.IPAddress;
import sk.dorvedor.slideshow.communication.key.LibNaClSK;
import sk.dorvedor.slideshow.communication.key.PrivateKey;
import sk.dorvedor.slideshow.communication.utils.DeserializeData;
import sk.dorvedor.slideshow.communication.utils.PayloadSerializationUtils;

/**
 * Payload for introduction response packets.
 */
public class IntroductionResponsePayload extends IntroductionPayload {

	public static final int TYPE = 161;

	public IntroductionResponsePayload(byte[] serviceId, IPAddress lanAddress, IPAddress wanAddress, Map<String, String> additionalInfo, byte[] publicKey) {
		super(serviceId, lanAddress, wanAddress, additionalInfo, publicKey);
	}

	public byte[] serialize(PrivateKey privateKey) throws PacketDecodingException {
		return serializeInternal(privateKey);
	}

	/**
	 * Uses fixed widths for everything except the map: service id 32 bytes, each address 7 bytes,
	 * then the map's own end offset. The key that follows is 32 bytes plus
	 * LibNaClSK.BIN_PREFIX.length. With offset 10, the first address starts at 42 and the second
	 * at 49.
	 */
	public static IntroductionResponsePayload deserialize(byte[] data, int offset, PrivateKey privateKey) throws PacketDecodingException {
		int lastOffset = offset;
		byte[] serviceId = Arrays.copyOfRange(data, lastOffset, lastOffset + 32);
		lastOffset += 32;
		IPAddress lanAddress = PayloadSerializationUtils.deserializeIpAddress(data, lastOffset);
		lastOffset += 7;
		IPAddress wanAddress = PayloadSerializationUtils.deserializeIpAddress(data, lastOffset);
		lastOffset += 7;
		DeserializeData<Map<String, String>> additionalInfo = PayloadSerializationUtils.deserializeMap(data, lastOffset);
		lastOffset = additionalInfo.getOffset();
		byte[] publicKey = Arrays.copyOfRange(data, lastOffset, lastOffset + 32 + LibNaClSK.BIN_PREFIX.length);
		lastOffset += 32 + LibNaClSK.BIN_PREFIX.length;
		
		// The bytes from the original offset up to the end of the key are checked against the next
		// 64 bytes. The whole verification is handed to verifySignedMessage together with the
		// caller's private key.
		PayloadSerializationUtils.verifySignedMessage(
				Arrays.copyOfRange(data, offset, lastOffset),
				Arrays.copyOfRange(data, lastOffset, lastOffset + 64),
				privateKey);
		
		return new IntroductionResponsePayload(serviceId, lanAddress, wanAddress, additionalInfo.getValue(), publicKey);
	}

}
