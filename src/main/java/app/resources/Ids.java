/*
 * Static fields holding eleven view ids, each named as its R.id entry. They cover the action,
 * icon, message, divider, progress, secondary text and toast content views.
 */
package app.resources;

public final class Ids {
    public static int actionContainer = R.id.actionContainer;
    public static int actionIcon = R.id.actionIcon;
    public static int actionText = R.id.actionText;
    public static int animatedView = R.id.animatedView;
    public static int divider = R.id.divider;
    public static int icon = R.id.icon;
    public static int iconContainer = R.id.iconContainer;
    public static int message = R.id.message;
    public static int progressBar = R.id.progressBar;
    public static int secondaryText = R.id.secondaryText;
    public static int toastContent = R.id.toastContent;
}
