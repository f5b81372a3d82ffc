/*
 * Static fields holding the toast and toastContainer layout resource ids.
 */
package app.resources;

public final class Layouts {
    public static int toast = R.layout.toast;
    public static int toastContainer = R.layout.toastContainer;
}
