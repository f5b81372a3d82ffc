/*
 * Holds view ID constants as public static, non-final ints, so any code can reassign them.
 */
package app.resources.ids;

/**
 * Android resource ID constants.
 */
public final class IdResIds {
    /**
     * The twelve letter-suffixed IDs are consecutive integer literals fixed in the source.
     */
    public static int itemIdA = 2131362493;

    public static int itemIdB = 2131362494;

    public static int itemIdC = 2131362495;

    public static int itemIdD = 2131362496;

    public static int itemIdE = 2131362497;

    public static int itemIdF = 2131362498;

    public static int itemIdG = 2131362499;

    public static int itemIdH = 2131362500;

    public static int itemIdI = 2131362501;

    public static int itemIdJ = 2131362502;

    public static int itemIdK = 2131362503;

    public static int itemIdL = 2131362504;

    /**
     * These six copy R.id values when the class initializes.
     */
    public static int followButton = R.id.followButton;
    public static int followCount = R.id.followCount;
    public static int followFalse = R.id.followFalse;
    public static int followTrue = R.id.followTrue;
    public static int image = R.id.image;
    public static int title = R.id.title;
}
