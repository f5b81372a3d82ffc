/*
 * Holds three numbered string ids assigned in a static block, plus an action-button text id copied
 * from R.string.
 */
package res.ids;

public final class StringIds {
    static public int stringId1;
    static public int stringId2;
    static public int stringId3;

    static {
        stringId1 = 2131952209;
        stringId2 = 2131952760;
        stringId3 = 2131952763;
    }

    public static int actionButtonText = R.string.actionButtonText;
}
