/*
 * Static fields holding drawable ids of the attention, close and success icons.
 */
package app.resources;

public final class ToastIcons {
    public static int attentionIcon = R.drawable.attentionIcon;
    public static int closeIcon = R.drawable.closeIcon;
    public static int successIcon = R.drawable.successIcon;
}
