package app.resources.ids;

/**
 * Android resource ID constants.
 */
public final class DrawableResIds {
    /**
     * The launcher icon ID is not final, so callers read it at run time.
     */
    public static int launcherIconRes = 2131232351;
}
