package resid2;

/**
 * Exposes one int value in a non-final public static field that any code can reassign.
 */
public final class ThemeAttrIds {
    public static int styleRes = 2130969707;
}
