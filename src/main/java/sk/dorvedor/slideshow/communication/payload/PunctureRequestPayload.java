/*
 * Carries a LAN address and a WAN address as a fixed 14-byte payload, tagged by TYPE 166, with no
 * signature or encryption.
 */
package sk.dorvedor.slideshow.communication.payload;

import sk.dorvedor.slideshow.communication.PacketDecodingException;
import sk.dorvedor.slideshow.communication.address.IPAddress;
import sk.dorvedor.slideshow.communication.utils.PayloadSerializationUtils;

/**
 * Payload for a puncture request.
 */
public class PunctureRequestPayload implements Payload {

	public static final int TYPE = 166;

	private final IPAddress lanAddress;
	private final IPAddress wanAddress;

	public PunctureRequestPayload(IPAddress lanAddress, IPAddress wanAddress) {
		this.lanAddress = lanAddress;
		this.wanAddress = wanAddress;
	}

	public IPAddress getLanAddress() {
		return lanAddress;
	}

	public IPAddress getWanAddress() {
		return wanAddress;
	}

	/**
	 * Each address encodes to 7 bytes, so the LAN address occupies bytes 0 to 6 and the WAN
	 * address bytes 7 to 13. The order must match deserialize.
	 */
	public byte[] serialize() {
		byte[] result = new byte[14];
		System.arraycopy(PayloadSerializationUtils.serializeIpAddress(lanAddress), 0, result, 0, 7);
		System.arraycopy(PayloadSerializationUtils.serializeIpAddress(wanAddress), 0, result, 7, 7);
		return result;
	}

	/**
	 * Reads the same two 7-byte slots starting at offset. Nothing past offset + 14 is read, so
	 * trailing bytes do not affect the result.
	 */
	public static PunctureRequestPayload deserialize(byte[] data, int offset) throws PacketDecodingException {
		IPAddress lanAddress = PayloadSerializationUtils.deserializeIpAddress(data, offset);
		IPAddress wanAddress = PayloadSerializationUtils.deserializeIpAddress(data, offset + 7);
		return new PunctureRequestPayload(lanAddress, wanAddress);

	}

}
