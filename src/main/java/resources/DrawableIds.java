/*
 * Exposes the header's primary and secondary icon drawable ids.
 */
package resources;

public final class DrawableIds {
    public static int headerIcon = R.drawable.headerIcon;
    public static int headerSecondaryIcon = R.drawable.headerSecondaryIcon;
}
