/*
 * Converts bytes to two lower-case hex digits each and back, checking the length and every digit
 * before a byte is built.
 */
package sk.dorvedor.slideshow.communication.utils;

/**
 * Conversion between bytes and lower-case hexadecimal text.
 */
public final class Hex {

  private static final char[] DIGITS = "0123456789abcdef".toCharArray();

  private Hex() {
  }

  /**
   * @param data bytes
   * @return two lower-case hex digits per byte
   */
  public static String encodeHexString(final byte[] data) {
    final char[] result = new char[data.length * 2];
    for (int i = 0; i < data.length; i++) {
      // The shift and mask split a byte into nibbles regardless of its sign; for example byte -91
      // gives (-6 & 0x0F) = 10, so 'a', then 5, so '5'.
      result[i * 2] = DIGITS[(data[i] >> 4) & 0x0F];
      result[i * 2 + 1] = DIGITS[data[i] & 0x0F];
    }
    return new String(result);
  }

  /**
   * @param hex hex text, upper or lower case, an even number of digits
   * @return decoded bytes
   * @throws IllegalArgumentException if the text is not valid hex
   */
  public static byte[] decodeHex(final String hex) {
    if (hex.length() % 2 != 0) {
      throw new IllegalArgumentException("Odd number of hex digits: " + hex.length());
    }
    final byte[] result = new byte[hex.length() / 2];
    for (int i = 0; i < result.length; i++) {
      final int high = Character.digit(hex.charAt(i * 2), 16);
      final int low = Character.digit(hex.charAt(i * 2 + 1), 16);
      if (high < 0 || low < 0) {
        // Reports the index of the first bad character of the pair; for "0g" the message says 1.
        throw new IllegalArgumentException("Illegal hex digit at " + (high < 0 ? i * 2 : i * 2 + 1));
      }
      // Each pair forms one byte; for example "ff" gives 255, which the cast stores as -1.
      result[i] = (byte) ((high << 4) | low);
    }
    return result;
  }
}
