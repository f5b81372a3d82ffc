/*
 * Holds integer identifiers as mutable static fields, one of which is copied from another class
 * when this class is initialized.
 */
package resid;

public final class Dimen {
    public static int dimen_7f070009 = 2131165193;
    public static int dimen_7f07000a = 2131165194;
    public static int dimen_7f070016 = 2131165206;
    public static int dimen_7f070017 = 2131165207;
    public static int dimen_7f070026 = 2131165222;
    public static int dimen_7f070029 = 2131165225;
    public static int dimen_7f07002a = 2131165226;
    public static int dimen_7f070036 = 2131165238;
    public static int dimen_7f070037 = 2131165239;
    public static int dimen_7f07003b = 2131165243;
    public static int dimen_7f07003c = 2131165244;
    public static int dimen_7f07003d = 2131165245;
    public static int dimen_7f0704b0 = 2131166384;
    public static int dimen_7f0704b1 = 2131166385;
    public static int dimen_7f0704b3 = 2131166387;
    public static int dimen_7f0704b4 = 2131166388;

    /**
     * Copied once when Dimen is initialized; as an int copy it keeps that value even if its source
     * later changes, unless it is reassigned here.
     */
    public static int dialog_custom_view_spacing = R.dimen.dialog_custom_view_spacing;
}
