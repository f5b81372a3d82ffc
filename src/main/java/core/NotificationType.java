package core;

/**
 * The channel a notification service message arrived through.
 */
public enum NotificationType {
    PUSH
}
