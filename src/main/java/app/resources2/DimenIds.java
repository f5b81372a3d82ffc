/*
 * Exposes seven numeric dimension ids as mutable static ints, then re-exports five R.menu entries
 * under their R.menu names. Every field is assigned once when the class initializes.
 */
package app.resources2;

public final class DimenIds {
    
    public static int dimen2131689473 = 2131689473;
    public static int dimen2131689474 = 2131689474;
    public static int dimen2131689475 = 2131689475;
    public static int dimen2131689477 = 2131689477;
    public static int dimen2131689478 = 2131689478;
    public static int dimen2131689479 = 2131689479;
    public static int dimen2131689480 = 2131689480;

    /**
     * The value is copied from R.menu at class initialization. Because it is a primitive copy,
     * reassigning either field later does not change the other.
     */
    public static int d = R.menu.d;
    public static int favoriteRouteSortMenu = R.menu.favoriteRouteSortMenu;
    public static int favorites = R.menu.favorites;
    public static int favoritesSingle = R.menu.favoritesSingle;
    public static int loyaltyPlantProgram = R.menu.loyaltyPlantProgram;
}
