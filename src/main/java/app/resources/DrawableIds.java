/*
 * Static fields holding resource ids of the editIcon and icInfo drawables.
 */
package app.resources;

public final class DrawableIds {
    public static int editIcon = R.drawable.editIcon;
    public static int icInfo = R.drawable.icInfo;
}
