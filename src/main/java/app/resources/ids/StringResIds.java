package app.resources.ids;

/**
 * Android resource ID constants.
 */
public final class StringResIds {
    /**
     * These fields are not final, so callers read them at run time instead of inlining them.
     */
    public static int appNameRes = 2131100685;

    public static int appLabelRes = 2131100705;
}
