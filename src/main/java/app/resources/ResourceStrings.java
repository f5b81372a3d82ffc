/*
 * Static field holding the resource id of the errorText string.
 */
package app.resources;

public final class ResourceStrings {
    public static int errorText = R.string.errorText;
}
