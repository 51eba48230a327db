/*
 * Operations offered by a peer's public key: encryption, signature checks, and its binary and hash
 * forms.
 */
package sk.dorvedor.slideshow.communication.key;

/**
 * Encrypts data for the holder of the matching private key and verifies its signatures.
 */
public interface PublicKey {

    public byte[] encrypt(byte[] msg);

    public boolean verify(byte[] signature, byte[] msg);

    public byte[] keyToBin();

    public byte[] keyToHash();
}
