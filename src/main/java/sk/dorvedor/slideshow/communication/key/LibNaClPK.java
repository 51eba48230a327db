/*
 * Wraps a 32-byte libsodium box public key. encrypt seals messages to that key as anonymous sealed
 * boxes, keyToBin serializes the key behind an S1: prefix, and keyToHash identifies it by the
 * SHA-1 of the raw key bytes. fromBin reverses keyToBin by checking the length and the prefix
 * before copying out the key bytes.
 */
package sk.dorvedor.slideshow.communication.key;

import com.goterl.lazysodium.LazySodium;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.codec.digest.DigestUtils;

import sk.dorvedor.slideshow.communication.utils.Hex;

public class LibNaClPK implements PublicKey {

    private final byte[] publicKey;
    private final LazySodium lazySodium;

    /**
     * Three ASCII bytes, so a serialized public key is 3 + 32 = 35 bytes.
     */
    private static final byte[] BIN_PREFIX = "S1:".getBytes(StandardCharsets.UTF_8);

    @Override
    public byte[] encrypt(byte[] msg) {
        // A sealed box adds 48 bytes, a 32-byte ephemeral public key plus a 16-byte authentication
        // tag, so a 10-byte message yields a 58-byte box.
        byte[] cipher = new byte[48 + msg.length];
        lazySodium.cryptoBoxSeal(cipher, msg, msg.length, publicKey);
        return cipher;
    }

    public boolean verify(byte[] signature, byte[] msg) {
        return lazySodium.cryptoSignVerifyDetached(signature, msg, msg.length, publicKey);
    }

    @Override
    public byte[] keyToBin() {
        byte[] result = new byte[BIN_PREFIX.length + publicKey.length];
        System.arraycopy(BIN_PREFIX, 0, result, 0, BIN_PREFIX.length);
        System.arraycopy(publicKey, 0, result, BIN_PREFIX.length, publicKey.length);
        return result;
    }

    @Override
    public String toString() {
        // Prints the 20-byte SHA-1 digest as 40 hex characters. A LibNaClSK hashes the same box
        // public key, so a key pair prints the same text on both sides.
        return Hex.encodeHexString(keyToHash());
    }

    public final byte[] getPublicKey() {
        return publicKey;
    }

    public LibNaClPK(byte[] publicKey, LazySodium lazySodium) {
        this.publicKey = publicKey;
        this.lazySodium = lazySodium;
    }

    public PublicKey pub() {
        return this;
    }

    @Override
    public byte[] keyToHash() {
        return DigestUtils.sha1(publicKey);
    }

    public static LibNaClPK fromBin(byte[] bin, LazySodium lazySodium) {
        // The length must be exactly 35 bytes. Checking it first means the prefix range copy and
        // the key copy below stay inside the array.
        if (bin.length != BIN_PREFIX.length + LibNaClSK.PUBLICKEY_BYTES) {
            throw new IllegalArgumentException("Bin is expected to have "
                    + (BIN_PREFIX.length + LibNaClSK.PUBLICKEY_BYTES) + " bytes, has "
                    + bin.length);
        }
        if (!Arrays.equals(BIN_PREFIX, Arrays.copyOfRange(bin, 0, BIN_PREFIX.length))) {
            throw new IllegalArgumentException("Bin prefix does not match");
        }

        byte[] publicKey = new byte[LibNaClSK.PUBLICKEY_BYTES];
        System.arraycopy(bin, BIN_PREFIX.length, publicKey, 0, publicKey.length);
        return new LibNaClPK(publicKey, lazySodium);
    }
}
