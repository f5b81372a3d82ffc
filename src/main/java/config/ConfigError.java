package config;

/**
 * A failed fetch or parse. The error code is the type's number, logged with the event.
 */
public class ConfigError {
    public enum ErrorType {
        NETWORK(1),
        IO(2),
        NOT_VALID_JSON(3),
        SERVER(4),
        UNKNOWN(5);

        final int code;

        ErrorType(int code) {
            this.code = code;
        }
    }

    private final ErrorType type;
    private final String message;

    public ConfigError(ErrorType type, String message) {
        this.type = type;
        this.message = message;
    }

    public ErrorType getType() {
        return type;
    }

    public int getErrorCode() {
        return type.code;
    }

    public int toEvent() {
        return getErrorCode();
    }

    @Override
    public String toString() {
        return type + ": " + message;
    }
}
