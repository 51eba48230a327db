package sk.dorvedor.slideshow.utils;

import java.util.Base64;

/**
 * Base64 in the modified alphabet that is safe in URLs and file names: '-' and '_' instead of '+'
 * and '/', and no '=' padding. Used for file hashes and encrypted passwords kept in URLs.
 */
public class HashBase64 {

    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder DECODER = Base64.getUrlDecoder();

    /**
     * Encodes the data.
     *
     * @param data data to encode
     * @return encoded text
     */
    public static String encodeBase64(byte[] data) {
        return ENCODER.encodeToString(data);
    }

    /**
     * Decodes text made by {@link #encodeBase64(byte[])}; '=' padding is accepted too.
     *
     * @param data encoded text
     * @return decoded data
     * @throws IllegalArgumentException if the text is not valid in this alphabet
     */
    public static byte[] decodeBase64(String data) {
        return DECODER.decode(data);
    }

    private HashBase64() {
    }
}
