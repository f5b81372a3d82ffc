/*
 * Static fields holding drawable resource ids: the background and notify icon in Dark and Light
 * forms, the default, disconnect, error and warning icons, and progressBar. Each field is named as
 * its drawable.
 */
package app.resources;

public final class Drawables {
    public static int backgroundDark = R.drawable.backgroundDark;
    public static int backgroundLight = R.drawable.backgroundLight;
    public static int iconDefault = R.drawable.iconDefault;
    public static int iconDisconnect = R.drawable.iconDisconnect;
    public static int iconError = R.drawable.iconError;
    public static int iconNotifyDark = R.drawable.iconNotifyDark;
    public static int iconNotifyLight = R.drawable.iconNotifyLight;
    public static int iconWarning = R.drawable.iconWarning;
    public static int progressBar = R.drawable.progressBar;
}
