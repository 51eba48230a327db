/*
 * Encrypted counterpart of the ping: an 8-byte block, encrypted for a public key, that carries an
 * integer identifier and is decrypted with the private key.
 */
package sk.dorvedor.slideshow.communication.payload;

import java.util.Arrays;

import sk.dorvedor.slideshow.communication.key.PrivateKey;
import sk.dorvedor.slideshow.communication.key.PublicKey;
import sk.dorvedor.slideshow.communication.utils.PayloadSerializationUtils;

/**
 * Encrypted pong payload.
 */
public class PongPayload implements Payload {

	public static final int TYPE = 163;

	private final int identifier;

	public PongPayload(int identifier) {
		this.identifier = identifier;
	}

	public int getIdentifier() {
		return identifier;
	}

	/**
	 * The first four bytes come from the truncated System.nanoTime(), which varies the plaintext
	 * between encodings. The identifier fills the last four bytes.
	 */
	public byte[] serialize(PublicKey publicKey) {
		byte[] result = new byte[8];
		System.arraycopy(PayloadSerializationUtils.serializeInt((int)System.nanoTime()), 0, result, 0, 4);
		System.arraycopy(PayloadSerializationUtils.serializeInt(identifier), 0, result, 4, 4);
		return publicKey.encrypt(result);
	}

	/**
	 * Only the identifier at plaintext index 4 is recovered; the leading four time bytes are
	 * discarded.
	 */
	public static PongPayload deserialize(byte[] data, int offset, PrivateKey privateKey) {
		data = privateKey.decrypt(Arrays.copyOfRange(data, offset, data.length));
		int identifier = PayloadSerializationUtils.deserializeInt(data, 4);
		return new PongPayload(identifier);
	}
}
