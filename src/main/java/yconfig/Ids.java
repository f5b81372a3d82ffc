/*
 * Constants that mirror three view ids from the library's generated R class.
 */
package yconfig;

import com.yahoo.android.yconfig.R;

public final class Ids {
    public static final int list = R.id.list;
    public static final int save = R.id.save;
    public static final int cancel = R.id.cancel;

    private Ids() {}
}
