/*
 * Static field holding the resource id of the ic_bolt_fill drawable.
 */
package app.resources;

public final class DrawableRes {
    public static int ic_bolt_fill = R.drawable.ic_bolt_fill;
}
