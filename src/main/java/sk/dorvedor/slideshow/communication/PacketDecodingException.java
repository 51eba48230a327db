/*
 * Checked exception for packets that can't be encoded or decoded; the cause constructor keeps the
 * underlying failure for logging.
 */
package sk.dorvedor.slideshow.communication;

/**
 * Thrown when a packet can't be encoded or decoded (broken data, unknown type, bad signature).
 */
public class PacketDecodingException extends Exception {

    private static final long serialVersionUID = 1L;

    public PacketDecodingException(String message) {
        super(message);
    }

    public PacketDecodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
