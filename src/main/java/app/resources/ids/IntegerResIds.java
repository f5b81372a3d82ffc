package app.resources.ids;

/**
 * Android resource ID constants.
 */
public final class IntegerResIds {
    /**
     * This single integer resource ID is not final, so callers read it at run time.
     */
    public static int integerA = 2132017561;
}
