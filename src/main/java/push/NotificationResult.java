/*
 * Extends the user result with a NotificationType, which toString appends after the parent's text.
 */
package push;

import core.ErrorCode;
import core.NotificationType;
import id.User;

/**
 * Result of a notification operation, carrying the notification type.
 */
public class NotificationResult extends UserResult {
    NotificationType type;

    public NotificationResult(ErrorCode error, User user, NotificationType type) {
        super(error, user);
        this.type = type;
    }

    @Override
    public String toString() {
        // type.toString() throws NullPointerException when type is null.
        return super.toString() + " notification type: " + type.toString();
    }
}
