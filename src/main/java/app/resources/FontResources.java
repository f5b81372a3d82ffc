package app.resources;

/** Font ids the code names. */
public final class FontResources {
    public static int regular = R.font.bus_regular;
    public static int emphasis = R.font.bus_emphasis;
    public static int unit = R.font.bus_unit;
    public static int titleFont = R.font.bus_title;
}
