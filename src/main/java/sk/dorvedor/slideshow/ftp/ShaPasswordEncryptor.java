/*
 * Hashes FTP passwords with SHA-1 through Apache FtpServer's EncryptUtils, and is shared as a
 * single instance.
 */
package sk.dorvedor.slideshow.ftp;

import java.security.NoSuchAlgorithmException;

import org.apache.ftpserver.usermanager.PasswordEncryptor;
import org.apache.ftpserver.util.EncryptUtils;

/**
 * Simple implementation of {@link PasswordEncryptor} that uses {@link EncryptUtils#encrypt(String, String)} with SHA-1
 */
public class ShaPasswordEncryptor implements PasswordEncryptor {

    public static final ShaPasswordEncryptor INSTANCE = new ShaPasswordEncryptor();

    @Override
    public String encrypt(String text) {
        try {
            // The JDK is required to provide SHA-1, so the checked exception is turned into an
            // unchecked one.
            return EncryptUtils.encrypt(text, "SHA-1");
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException("Can't find SHA-1 algoritm", ex);
        }
    }

    @Override
    public boolean matches(String password, String encryptedPassword) {
        // The comparison ignores letter case, so a stored digest written in upper or lower case
        // still matches.
        return encrypt(password).equalsIgnoreCase(encryptedPassword);
    }

    private ShaPasswordEncryptor() {
    }

}
