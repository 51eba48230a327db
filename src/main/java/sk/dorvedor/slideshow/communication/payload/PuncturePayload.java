package sk.dorvedor.slideshow.communication.payload;

/**
 * Payload for a puncture (empty packet).
 */
public class PuncturePayload implements Payload {

	public static final int TYPE = 167;

	/**
	 * Serialize data to byte array.
	 *
	 * @return empty byte array
	 */
	public byte[] serialize() {
		// A new zero-length array is returned, since the puncture carries no body.
		return new byte[0];
	}

}
