/*
 * Exposes two generated theme style resource ids as mutable static fields.
 */
package app.ids;

public final class StyleIds {
    public static int firstResourceId = R.style.Theme_FailAd;
    public static int secondResourceId = R.style.Theme_FailAd_ToolbarOverlay;
}
