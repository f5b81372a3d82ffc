/*
 * Exposes two tracker description string resource ids as static fields.
 */
package app.resources2;

public final class ResStrings {
    public static int tracker_icon_description = R.string.tracker_icon_description;
    public static int tracker_label_description = R.string.tracker_label_description;
}
