/*
 * Holds style ID constants as public static, non-final ints.
 */
package app.resources.ids;

/**
 * Android resource ID constants.
 */
public final class StyleResIds {
    /**
     * Eight literal style IDs, not all consecutive.
     */
    public static int styleA = 2131952403;

    public static int styleB = 2131952410;

    public static int styleC = 2131952412;

    public static int styleD = 2131952413;

    public static int styleE = 2131952415;

    public static int styleF = 2131952416;

    public static int styleG = 2131952417;

    public static int styleH = 2131952418;

    /**
     * Copied from R.style when the class initializes.
     */
    public static int followCountTextAppearance = R.style.followCountTextAppearance;
}
