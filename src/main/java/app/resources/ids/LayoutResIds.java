package app.resources.ids;

/**
 * Android resource ID constants.
 */
public final class LayoutResIds {
    /**
     * The five layout IDs are consecutive and not final, so callers do not inline them.
     */
    public static int layoutA = 2131558625;

    public static int layoutB = 2131558626;

    public static int layoutC = 2131558627;

    public static int layoutD = 2131558628;

    public static int layoutE = 2131558629;
}
