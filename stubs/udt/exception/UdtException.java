/*
 * Stand-in for the UDT library (UDP-based Data Transfer): a small reliable stream over UDP written
 * for this program's callers; not the original library.
 */
package udt.exception;

import java.io.IOException;

/**
 * Failure of a UDT connection (handshake not answered, peer gone, connection closed).
 */
public class UdtException extends IOException {

    private static final long serialVersionUID = 1L;

    public UdtException(String message) {
        super(message);
    }
}
