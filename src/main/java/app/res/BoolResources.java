/*
 * Static field holding the resource id of the log_to_file boolean.
 */
package app.res;

public final class BoolResources {
    public static int log_to_file = R.bool.log_to_file;
}
