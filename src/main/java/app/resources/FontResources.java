/*
 * Static fields holding the resource ids of six fonts, each named as its font resource.
 */
package app.resources;

public final class FontResources {
    public static int regular = R.font.regular;
    public static int bold = R.font.bold;
    public static int emphasis = R.font.emphasis;
    public static int unit = R.font.unit;
    public static int titleFont = R.font.titleFont;
    public static int metro_font = R.font.metro_font;
}
