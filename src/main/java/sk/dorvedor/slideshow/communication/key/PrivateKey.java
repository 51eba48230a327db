/*
 * Describes a private key that signs, verifies, decrypts data, yields its public half and
 * serializes itself and its verify key.
 */
package sk.dorvedor.slideshow.communication.key;

public interface PrivateKey {
    public byte[] sign(byte[] msg);

    public boolean verify(byte[] signature, byte[] msg);

    public byte[] decrypt(byte[] passThrough);

    public PublicKey getPublicKey();

    public byte[] keyToBin();

    public byte[] verifyKeyToBin();
}
