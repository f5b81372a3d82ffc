/*
 * Constant that mirrors the opt-in activity's layout id from the library's R class.
 */
package yconfig;

import com.yahoo.android.yconfig.R;

public final class Layouts {
    public static final int activity_opt_in = R.layout.activity_opt_in;

    private Layouts() {}
}
