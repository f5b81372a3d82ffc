/*
 * Exposes two generated Android resource ids as mutable static fields.
 */
package app.ids;

public final class DimensionIds {
    public static int resourceId = R.dimen.compose_switch_thumb_size;

    public static int allowedCallers = R.xml.allowedCallers;
}
