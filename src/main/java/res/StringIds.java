/*
 * Exposes the notification centre's empty-state and title string ids.
 */
package res;

public final class StringIds {
    public static int notificationCenterEmpty = R.string.notificationCenterEmpty;
    public static int notificationCenterTitle = R.string.notificationCenterTitle;
}
