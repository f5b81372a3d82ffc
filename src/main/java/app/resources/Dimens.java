/*
 * Non-final static field holding the tappableAreaIncrease dimension resource id.
 */
package app.resources;

public final class Dimens {
    public static int tappableAreaIncrease = R.dimen.tappableAreaIncrease;
}
