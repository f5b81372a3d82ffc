/*
 * Holds five integer identifiers in mutable public static fields, read by name.
 */
package resid;

public final class Style {
    public static int style_7f140007 = 2132017159;
    public static int style_7f1400dc = 2132017372;
    public static int style_7f1402cf = 2132017871;
    public static int style_7f1402db = 2132017883;
    public static int style_7f1402dc = 2132017884;
}
