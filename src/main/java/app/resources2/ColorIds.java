/*
 * Holds one color resource id as a mutable static int field.
 */
package app.resources2;

public final class ColorIds {
    
    public static int color2131886080 = 2131886080;

}
