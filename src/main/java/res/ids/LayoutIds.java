/*
 * Holds four numbered layout ids set in a static initializer, plus an errorDialog id copied from
 * R.layout when the class loads.
 */
package res.ids;

public final class LayoutIds {
    static public int layoutId1;
    static public int layoutId2;
    static public int layoutId3;
    static public int layoutId4;

    static {
        layoutId1 = 2131558720;
        layoutId2 = 2131558721;
        layoutId3 = 2131558722;
        layoutId4 = 2131558723;
    }

    public static int errorDialog = R.layout.errorDialog;
}
