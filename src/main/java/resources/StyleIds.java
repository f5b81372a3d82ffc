/*
 * Exposes the app theme style without an action bar.
 */
package resources;

public final class StyleIds {
    public static int AppTheme_NoActionBar = R.style.AppTheme_NoActionBar;
}
