package messaging;

/**
 * Why a Bayeux request failed: a transport error or the error field of a server reply.
 */
public class CometError {
    private final String message;

    public CometError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "CometError: " + message;
    }
}
