/*
 * Encodes a tracker's reply as plain, unsigned bytes: a WAN address, a one-byte count, and that
 * many introduction entries. Each entry is a 20-byte id followed by a LAN address and a WAN
 * address. The three lists are parallel, and entry i uses index i of each list.
 */
package sk.dorvedor.slideshow.communication.payload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sk.dorvedor.slideshow.communication.PacketDecodingException;
import sk.dorvedor.slideshow.communication.address.IPAddress;
import sk.dorvedor.slideshow.communication.utils.PayloadSerializationUtils;

/**
 * Payload for a tracker's response to a {@link TrackerRequestPayload}.
 */
public class TrackerResponsePayload implements Payload {

	public static final int TYPE = 165;

	public static final int MAX_ENTRIES = 10;

	private final IPAddress wanAddress;
	private final List<byte[]> introductionMids;
	private final List<IPAddress> lanIntroductionAddresses;
	private final List<IPAddress> wanIntroductionAddresses;

	public TrackerResponsePayload(IPAddress wanAddress, List<byte[]> introductionMids, List<IPAddress> lanIntroductionAddresses, List<IPAddress> wanIntroductionAddresses) {
		this.wanAddress = wanAddress;
		this.introductionMids = introductionMids;
		this.lanIntroductionAddresses = lanIntroductionAddresses;
		this.wanIntroductionAddresses = wanIntroductionAddresses;
	}

	public IPAddress getWanAddress() {
		return wanAddress;
	}

	public List<byte[]> getIntroductionMids() {
		return introductionMids;
	}

	public List<IPAddress> getLanIntroductionAddresses() {
		return lanIntroductionAddresses;
	}

	public List<IPAddress> getWanIntroductionAddresses() {
		return wanIntroductionAddresses;
	}

	/**
	 * The count is sent as one byte, because write(int) keeps only the low eight bits. The LAN and
	 * WAN lists need at least as many elements as introductionMids, or get throws
	 * IndexOutOfBoundsException. Each id is written as-is, while deserialize reads exactly 20
	 * bytes per id.
	 */
	public byte[] serialize() throws PacketDecodingException {
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			outputStream.write(PayloadSerializationUtils.serializeIpAddress(wanAddress));

			int size = introductionMids.size();
			outputStream.write(size);
			for (int i = 0; i < size; i++) {
				outputStream.write(introductionMids.get(i));
				outputStream.write(PayloadSerializationUtils.serializeIpAddress(lanIntroductionAddresses.get(i)));
				outputStream.write(PayloadSerializationUtils.serializeIpAddress(wanIntroductionAddresses.get(i)));
			}
			return outputStream.toByteArray();
		} catch (IOException ex) {
			throw new PacketDecodingException("Can't encode packet", ex);
		}
	}

	/**
	 * Each entry takes 34 bytes, read in fixed steps of 20, 7 and 7. Example: two entries occupy 7
	 * + 1 + 2 * 34 = 76 bytes from offset.
	 */
	public static TrackerResponsePayload deserialize(byte[] data, int offset) throws PacketDecodingException {
		IPAddress wanAddress = PayloadSerializationUtils.deserializeIpAddress(data, offset);
		offset += 7;
		// data[offset] is a signed Java byte, so counts from 0 to 127 read back unchanged. A count
		// of zero yields three empty lists.
		int size = data[offset];
		offset++;
		List<byte[]> introductionMids = new ArrayList<>(size);
		List<IPAddress> lanIntroductionAddresses = new ArrayList<>(size);
		List<IPAddress> wanIntroductionAddresses = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			introductionMids.add(Arrays.copyOfRange(data, offset, offset + 20));
			offset += 20;
			lanIntroductionAddresses.add(PayloadSerializationUtils.deserializeIpAddress(data, offset));
			offset += 7;
			wanIntroductionAddresses.add(PayloadSerializationUtils.deserializeIpAddress(data, offset));
			offset += 7;
		}
		return new TrackerResponsePayload(wanAddress, introductionMids, lanIntroductionAddresses, wanIntroductionAddresses);
	}

}
