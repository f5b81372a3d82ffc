/*
 * Lists eight literal string ids, then re-exports named entries from both R.string and R.style.
 * Because of that mix, a field in this class may hold a style id rather than a string id.
 */
package app.resources2;

public final class StringIds {

    public static int string2132017521 = 2132017521;
    public static int string2132017733 = 2132017733;
    public static int string2132017892 = 2132017892;
    public static int string2132017897 = 2132017897;
    public static int string2132017900 = 2132017900;
    public static int string2132017901 = 2132017901;
    public static int string2132017902 = 2132017902;
    public static int string2132017905 = 2132017905;

    /**
     * M8, Y8, Z8, a9 and r2 are copied from R.string under the same names.
     */
    public static int M8 = R.string.M8;
    public static int Y8 = R.string.Y8;
    public static int Z8 = R.string.Z8;
    public static int a9 = R.string.a9;
    /**
     * markerInfoText, podcastTheme, textAppearance and the three theme fields read R.style, not
     * R.string, even though the class is named for strings.
     */
    public static int markerInfoText = R.style.markerInfoText;
    public static int podcastTheme = R.style.podcastTheme;
    public static int r2 = R.string.r2;
    public static int textAppearance = R.style.textAppearance;
    public static int themeHuge = R.style.themeHuge;
    public static int themeLarge = R.style.themeLarge;
    public static int themeNormal = R.style.themeNormal;
}
