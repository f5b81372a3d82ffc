/*
 * Checked exception for messages that cannot be built, with an optional cause.
 */
package messaging.message;

public class MessageException extends Exception {
    public MessageException(String message) {
        super(message);
    }

    public MessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
