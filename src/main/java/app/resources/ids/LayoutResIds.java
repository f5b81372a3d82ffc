/*
 * Holds layout ID constants as public static, non-final ints.
 */
package app.resources.ids;

/**
 * Android resource ID constants.
 */
public final class LayoutResIds {
    /**
     * Five consecutive literal IDs.
     */
    public static int layoutA = 2131558625;

    public static int layoutB = 2131558626;

    public static int layoutC = 2131558627;

    public static int layoutD = 2131558628;

    public static int layoutE = 2131558629;

    /**
     * Four values copied from R.layout at class initialization.
     */
    public static int followButton = R.layout.followButton;
    public static int followButtonCompact = R.layout.followButtonCompact;
    public static int followCountView = R.layout.followCountView;
    public static int myFollowItem = R.layout.myFollowItem;
}
