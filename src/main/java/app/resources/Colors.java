/*
 * Static fields holding colour resource ids in Dark and Light pairs for action text, divider and
 * message.
 */
package app.resources;

public final class Colors {
    public static int actionTextDark = R.color.actionTextDark;
    public static int actionTextLight = R.color.actionTextLight;
    public static int dividerDark = R.color.dividerDark;
    public static int dividerLight = R.color.dividerLight;
    public static int messageDark = R.color.messageDark;
    public static int messageLight = R.color.messageLight;
}
