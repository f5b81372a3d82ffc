/*
 * Exposes one int value in a non-final public static field that any code can reassign.
 */
package resid2;

public final class LayoutIds {
    public static int layoutRes = 2131034129;
}
