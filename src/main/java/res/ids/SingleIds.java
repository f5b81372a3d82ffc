/*
 * Holds one static, non-final id, assigned in a static initializer.
 */
package res.ids;

public final class SingleIds {
    static public int singleId;

    static {
        singleId = 2131166366;
    }
}
