/*
 * Hashes passwords for the FTP server's user store as "salt:hash", both Base64, using PBKDF2 with
 * HMAC SHA-256, and checks a password against that format or against older SHA-1 values. encrypt
 * draws a fresh 16-byte salt on each call, so the same password gives a different string each
 * time. matches reads the salt back out and recomputes the hash with it.
 */
package sk.dorvedor.slideshow.ftp;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.ftpserver.usermanager.PasswordEncryptor;
import org.apache.ftpserver.util.EncryptUtils;

/**
 * Implementation of {@link PasswordEncryptor} that stores "salt:hash" of PBKDF2 with HMAC SHA-256 and a random salt.
 * Passwords stored earlier as {@link EncryptUtils#encrypt(String, String)} with SHA-1 still match.
 */
public class ShaPasswordEncryptor implements PasswordEncryptor {

    public static final ShaPasswordEncryptor INSTANCE = new ShaPasswordEncryptor();
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Not stored with the hash, so changing it stops every stored salted hash from matching; the
     * same holds for the 256-bit key length below.
     */
    private static final int ITERATIONS = 10000;

    @Override
    public String encrypt(String text) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt) + ":" + hash(text, salt);
    }

    @Override
    public boolean matches(String password, String encryptedPassword) {
        int separator = encryptedPassword.indexOf(':');
        // No colon means an older SHA-1 value, compared ignoring case.
        if (separator < 0) {
            try {
                return EncryptUtils.encrypt(password, "SHA-1").equalsIgnoreCase(encryptedPassword);
            } catch (NoSuchAlgorithmException ex) {
                throw new RuntimeException("Can't find SHA-1 algoritm", ex);
            }
        }
        // Base64 never contains a colon, so the first colon always ends the salt.
        byte[] salt = Base64.getDecoder().decode(encryptedPassword.substring(0, separator));
        return hash(password, salt).equals(encryptedPassword.substring(separator + 1));
    }

    private static String hash(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256);
            return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        } catch (GeneralSecurityException ex) {
            throw new RuntimeException("Can't hash password", ex);
        }
    }

    /**
     * Private, so INSTANCE is the only instance.
     */
    private ShaPasswordEncryptor() {
    }

}
