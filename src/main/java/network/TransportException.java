/*
 * A checked exception for transport failures, with a message and optional cause.
 */
package network;

public class TransportException extends Exception {
    public TransportException(String message) {
        super(message);
    }

    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }
}
