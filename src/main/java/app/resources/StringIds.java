/*
 * Static fields holding string resource ids of the three passby messages.
 */
package app.resources;

public final class StringIds {
    public static int passbyInfo = R.string.passbyInfo;
    public static int passbyNoStops = R.string.passbyNoStops;
    public static int passbyStopsAdded = R.string.passbyStopsAdded;
}
