/*
 * Exposes one view identifier as a static field for other code to read.
 */
package resources;

public final class ViewIds {
    public static int scanInfoCloseButton = R.id.scanInfoCloseButton;
}
