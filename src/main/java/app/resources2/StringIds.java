package app.resources2;

/**
 * The largest value, 2132017905, still sits 15465742 below Integer.MAX_VALUE. The fields are
 * mutable, not constants.
 */
public final class StringIds {

    public static int string2132017521 = 2132017521;
    public static int string2132017733 = 2132017733;
    public static int string2132017892 = 2132017892;
    public static int string2132017897 = 2132017897;
    public static int string2132017900 = 2132017900;
    public static int string2132017901 = 2132017901;
    public static int string2132017902 = 2132017902;
    public static int string2132017905 = 2132017905;

    public static int markerInfoText = R.style.MarkerInfoText;
    public static int textAppearance = R.style.MarkerIconText;
}
