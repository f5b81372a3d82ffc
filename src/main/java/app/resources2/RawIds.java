/*
 * Keeps three raw resource ids as literal-named ints and re-exports two R.integer values under
 * their R.integer names. All are mutable statics.
 */
package app.resources2;

public final class RawIds {

    public static int raw2131427334 = 2131427334;
    public static int raw2131427337 = 2131427337;
    public static int raw2131427338 = 2131427338;

    public static int busDatabase = R.integer.busDatabase;
    public static int max_columns = R.integer.max_columns;
}
