/*
 * Holds two independent key pairs. One is an X25519 box pair whose public half is recomputed from
 * the 32-byte private key; the other is an Ed25519 signing pair derived deterministically from a
 * caller-supplied seed. The box pair opens sealed boxes made by LibNaClPK.encrypt, and the signing
 * pair makes and checks detached signatures. Only the box private key is serialized, so fromBin
 * needs the same seed again to rebuild the same signing keys. Both generate and fromBin build
 * their result through the one constructor.
 */
package sk.dorvedor.slideshow.communication.key;

import com.goterl.lazysodium.LazySodium;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.codec.digest.DigestUtils;

import sk.dorvedor.slideshow.communication.utils.Hex;

public class LibNaClSK implements PrivateKey {

    private final byte[] publicKey;
    private final byte[] signKey;
    private final byte[] verifyKey;
    private final byte[] privateKey;
    private final LazySodium lazySodium;

    /**
     * Differs from the S1: prefix of LibNaClPK, so a serialized public key passed to fromBin fails
     * the prefix check.
     */
    public static final byte[] BIN_PREFIX = "S0:".getBytes(StandardCharsets.UTF_8);
    public static final int PUBLICKEY_BYTES = 32;
    public static final int PRIVATEKEY_BYTES = 32;
    public static final int SIGN_PUBLICKEY_BYTES = 32;
    public static final int SIGN_SECRETKEY_BYTES = 64;

    public static final int SIGNATURE_SIZE = 64;
    
    public LibNaClSK(byte[] privateKey, byte[] signSeed, LazySodium lazySodium) {
        this.privateKey = privateKey;
        this.lazySodium = lazySodium;

        this.publicKey = new byte[PUBLICKEY_BYTES];
        // Derives the box public key from the private scalar. A path that has only the private
        // key, such as fromBin, still ends up with the matching public key.
        lazySodium.cryptoScalarMultBase(publicKey, privateKey);

        this.verifyKey = new byte[SIGN_PUBLICKEY_BYTES];
        this.signKey = new byte[SIGN_SECRETKEY_BYTES];
        // The same seed always yields the same signing pair, and that pair has no relation to the
        // box keys.
        lazySodium.cryptoSignSeedKeypair(verifyKey, signKey, signSeed);
    }

    @Override
    public byte[] sign(byte[] msg) {
        // Ed25519 detached signatures are always 64 bytes.
        byte[] sig = new byte[SIGNATURE_SIZE];
        lazySodium.cryptoSignDetached(sig, msg, msg.length, signKey);
        return sig;
    }

    @Override
    public boolean verify(byte[] signature, byte[] msg) {
        return lazySodium.cryptoSignVerifyDetached(signature, msg, msg.length, verifyKey);
    }

    @Override
    public byte[] decrypt(byte[] msg) {
        // Removes the 48-byte sealed-box overhead, so a 58-byte box opens to 10 bytes. Input
        // shorter than 48 bytes gives a negative length and throws NegativeArraySizeException
        // before any decryption.
        byte[] plaintext = new byte[msg.length - 48];
        boolean successful = lazySodium.cryptoBoxSealOpen(plaintext, msg, msg.length, publicKey, privateKey);
        // Opening fails for a box sealed to a different key or a box that was altered or cut
        // short. No partial plaintext is returned.
        if (!successful) {
            throw new IllegalArgumentException("Can't decrypt message (size=" + msg.length + ")");
        }
        return plaintext;
    }

    @Override
    public PublicKey getPublicKey() {
        // Wraps the same box public key, so the result has the same keyToHash and toString as this
        // key.
        return new LibNaClPK(publicKey, lazySodium);
    }

    @Override
    public byte[] keyToBin() {
        byte[] result = new byte[BIN_PREFIX.length + privateKey.length];
        System.arraycopy(BIN_PREFIX, 0, result, 0, BIN_PREFIX.length);
        System.arraycopy(privateKey, 0, result, BIN_PREFIX.length, privateKey.length);
        return result;
    }

    @Override
    public byte[] verifyKeyToBin() {
        // Reuses the S0: prefix for the Ed25519 verify key, which also gives 35 bytes.
        byte[] result = new byte[BIN_PREFIX.length + verifyKey.length];
        System.arraycopy(BIN_PREFIX, 0, result, 0, BIN_PREFIX.length);
        System.arraycopy(verifyKey, 0, result, BIN_PREFIX.length, verifyKey.length);
        return result;
    }

    public final byte[] getPrivateKey() {
        return privateKey;
    }

    @Override
    public String toString() {
        return Hex.encodeHexString(keyToHash());
    }

    public byte[] keyToHash() {
        return DigestUtils.sha1(publicKey);
    }

    public static LibNaClSK generate(LazySodium lazySodium, byte[] signSeed) {
        //Generate private key 
        byte[] publicKey = new byte[LibNaClSK.PUBLICKEY_BYTES];
        byte[] privateKey = new byte[LibNaClSK.PRIVATEKEY_BYTES];
        // The constructor recomputes the public half from privateKey, so only the private key is
        // passed on.
        lazySodium.cryptoBoxKeypair(publicKey, privateKey);
        return new LibNaClSK(privateKey, signSeed, lazySodium);
    }

    public static LibNaClSK fromBin(byte[] bin, byte[] signSeed, LazySodium lazySodium) {
        // A valid serialization is the 3 prefix bytes plus the 32-byte private key, 35 bytes in
        // all.
        if (bin.length != BIN_PREFIX.length + PUBLICKEY_BYTES) {
            throw new IllegalArgumentException("Bin is expected to have "
                    + (BIN_PREFIX.length + PUBLICKEY_BYTES) + " bytes, has "
                    + bin.length);
        }
        if (!Arrays.equals(BIN_PREFIX, Arrays.copyOfRange(bin, 0, BIN_PREFIX.length))) {
            throw new IllegalArgumentException("Bin prefix does not match");
        }

        byte[] privateKey = new byte[PUBLICKEY_BYTES];
        System.arraycopy(bin, BIN_PREFIX.length, privateKey, 0, privateKey.length);
        return new LibNaClSK(privateKey, signSeed, lazySodium);
    }
}
