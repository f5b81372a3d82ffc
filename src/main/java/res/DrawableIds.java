/*
 * Exposes the empty-favourites and sort icon drawable ids.
 */
package res;

public final class DrawableIds {
    public static int iconEmptyFavorites = R.drawable.iconEmptyFavorites;
    public static int iconSort = R.drawable.iconSort;
}
