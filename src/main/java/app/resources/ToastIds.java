/*
 * Static field holding the view id of the messageText view.
 */
package app.resources;

public final class ToastIds {
    public static int messageText = R.id.messageText;
}
