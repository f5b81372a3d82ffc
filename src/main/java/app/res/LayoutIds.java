/*
 * Holds layout resource identifiers as public static int fields: nine are fixed literal values and
 * eight are copied from R.layout when the class is initialised. None is final, so they are not
 * compile-time constants, and each use reads the field's current value at run time.
 */
package app.res;

public final class LayoutIds {
    public static int layout_7f0d0119 = 2131558681;
    public static int layout_7f0d011a = 2131558682;
    public static int layout_7f0d011b = 2131558683;
    public static int layout_7f0d011c = 2131558684;
    public static int layout_7f0d011d = 2131558685;
    public static int layout_7f0d0120 = 2131558688;
    public static int layout_7f0d0121 = 2131558689;
    public static int layout_7f0d0122 = 2131558690;
    public static int layout_7f0d0123 = 2131558691;

    public static int sidebar_account_action = R.layout.sidebar_account_action;
    public static int sidebar_active_account = R.layout.sidebar_active_account;
    public static int sidebar_inactive_account = R.layout.sidebar_inactive_account;
    public static int sidebar_sign_in = R.layout.sidebar_sign_in;
    public static int switcher_account_action = R.layout.switcher_account_action;
    public static int switcher_active_account = R.layout.switcher_active_account;
    public static int switcher_inactive_account = R.layout.switcher_inactive_account;
    public static int switcher_sign_in = R.layout.switcher_sign_in;
}
