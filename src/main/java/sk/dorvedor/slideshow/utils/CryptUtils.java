package sk.dorvedor.slideshow.utils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.mina.util.Base64;

/**
 * Class providing simple password encryption and decryption.
 */
public class CryptUtils {

  // AES-128 key of this program's builds, the same on every device so that a backup restores anywhere.
  private static final byte[] SECRET_KEY = {-113, -124, -103, 84, 112, 70, 10, 61, 86, 53, 66, -24, 49, -53, 41, -5};

  /**
   * Encrypts given password and encodes it using modified Base64 alphabet to Strings.
   * @param password password
   * @return String containing encrypted and encoded password
   */
  public static String encryptPasswordWithHashBase64(String password) {
    return encryptPassword(password.getBytes(StandardCharsets.UTF_8), true);
  }

  /**
   * Encrypts given password and encodes it using regular Base64 alphabet to Strings.
   * @param password password
   * @return String containing encrypted and encoded password
   */
  public static String encryptPassword(String password) {
    return encryptPassword(password.getBytes(StandardCharsets.UTF_8), false);
  }

  /**
   * Encrypts given password and encodes it using regular Base64 alphabet to Strings.
   * @param password password
   * @return String containing encrypted and encoded password
   */
  public static String encryptPassword(byte[] password) {
    return encryptPassword(password, false);
  }

  /**
   * Decrypts password encoded using modified Base64 alphabet to String.
   * @param password encoded and encrypted password
   * @return decrypted password
   */
  public static String decryptPasswordWithHashBase64(String password) {
    return new String(decryptPasswordToBytes(password, true), StandardCharsets.UTF_8);
  }

  /**
   * Decrypts password encoded using regular Base64 alphabet to String.
   * @param password encoded and encrypted password
   * @return decrypted password
   */
  public static String decryptPassword(String password) {
    return new String(decryptPasswordToBytes(password, false), StandardCharsets.UTF_8);
  }

  /**
   * Decrypts password encoded using regular Base64 alphabet to byte array.
   * @param password encoded and encrypted password
   * @return decrypted password
   */
  public static byte[] decryptPasswordToBytes(String password) {
    return decryptPasswordToBytes(password, false);
  }

  private CryptUtils() {
  }

  private static String encryptPassword(byte[] password, boolean withHashBase64) {
    try {
      Cipher cipher = getCipher(Cipher.ENCRYPT_MODE);
      byte[] cipherText = cipher.doFinal(password);
      return withHashBase64 ? HashBase64.encodeBase64(cipherText) : new String(Base64.encodeBase64(cipherText));
    } catch (Exception ex) {
      throw new RuntimeException("Can't encrypt password", ex);
    }
  }

  public static byte[] decryptPasswordToBytes(String password, boolean withHashBase64) {
    try {
      Cipher cipher = getCipher(Cipher.DECRYPT_MODE);
      return cipher.doFinal(withHashBase64 ? HashBase64.decodeBase64(password)
          : Base64.decodeBase64(password.getBytes()));
    } catch (Exception ex) {
      throw new RuntimeException("Can't decrypt password", ex);
    }
  }

  private static Cipher getCipher(int cipherMode)
      throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException {
    SecretKey secret = new SecretKeySpec(SECRET_KEY, "AES");
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(cipherMode, secret);
    return cipher;
  }
}
