/*
 * Exposes the empty-favourites texts and the stop address string id.
 */
package resources;

public final class StringIds {
    public static int favorites_empty_button = R.string.favorites_empty_button;
    public static int favorites_empty_message = R.string.favorites_empty_message;
    public static int favorites_empty_title = R.string.favorites_empty_title;
    public static int stopAddress = R.string.stopAddress;
}
