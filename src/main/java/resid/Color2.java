/*
 * Holds a single mutable static integer identifier, read by field name.
 */
package resid;

public final class Color2 {
    public static int color_7f050004 = 2131034116;
}
