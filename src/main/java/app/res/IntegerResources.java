/*
 * Static fields holding resource ids of the log_level and log_max_size integers.
 */
package app.res;

public final class IntegerResources {
    public static int log_level = R.integer.log_level;
    public static int log_max_size = R.integer.log_max_size;
}
