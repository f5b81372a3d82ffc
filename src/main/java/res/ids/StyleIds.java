/*
 * Holds one static, non-final style id, assigned in a static initializer.
 */
package res.ids;

public final class StyleIds {
    static public int styleId;

    static {
        styleId = 2132018013;
    }
}
