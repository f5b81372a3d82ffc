package app.resources2;

/** Colour ids the code names. */
public final class ColorResources {
    public static int estimationArrived = R.color.estimation_arrived;
    public static int estimationArriving = R.color.estimation_arriving;
    public static int estimationText = R.color.estimation_text;
    public static int iconColor = R.color.icon_color;
    public static int white = R.color.white_color;
    public static int dark = R.color.dark_color;
}
