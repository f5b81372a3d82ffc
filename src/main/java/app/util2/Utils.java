/*
 * Static helpers for Android UI and null-or-empty checks: converting dips to pixels, enlarging a
 * view's touch target through a TouchDelegate, building the default preferences file name, and an
 * email pattern.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.util.SparseArray;
import android.view.TouchDelegate;
import android.view.View;

import app.logging.AppLogger;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Generic utilities.
 */
public final class Utils {

    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * A local part of 1 to 256 allowed characters, then @, then a domain label that starts with a
     * letter or digit and has up to 65 characters. One or more dot-prefixed labels of up to 26
     * characters each follow.
     */
    public static final Pattern EMAIL_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\/\\'\\!\\#\\$\\&\\*\\=\\?\\^\\`\\{\\}\\|\\~\\+]{1,256}" +
            "\\@" +
            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
            "(" +
            "\\." +
            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
            ")+");

    public static double dipsToPixels(double dips, Context context) {
        // A null context returns -1 after logging; otherwise 10 dips at density 2.0 give 20.0
        // pixels, unrounded.
        if (context == null) {
            AppLogger.error("Util", "Incoming context is null in convertDipsToPixels");
            return -1;
        }

        double density = context.getResources().getDisplayMetrics().density;
        return dips * density;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static Runnable expandTouchArea(Context context, final View container, final View clickableArea,
                                           final int dimenIdTop, final int dimenIdBottom,
                                           final int dimenIdLeft, final int dimenIdRight) {
        // The work is deferred to the returned Runnable, so the hit rect and dimensions are read
        // when the caller runs it, not when this method is called.
        return new Runnable() {
            @Override
            public void run() {
                final Rect hitRect = new Rect();
                clickableArea.getHitRect(hitRect);
                double topPx = context.getResources().getDimensionPixelSize(dimenIdTop);
                double bottomPx = context.getResources().getDimensionPixelSize(dimenIdBottom);
                double leftPx = context.getResources().getDimensionPixelSize(dimenIdLeft);
                double rightPx = context.getResources().getDimensionPixelSize(dimenIdRight);
                // Negative dimensions are clamped to 0, so the area only grows; top and left move
                // outward by subtraction.
                hitRect.top -= Math.max(0, topPx);
                hitRect.bottom += Math.max(0, bottomPx);
                hitRect.left -= Math.max(0, leftPx);
                hitRect.right += Math.max(0, rightPx);
                TouchDelegate touchDelegate = new TouchDelegate(hitRect, clickableArea);
                // A view holds one touch delegate, so this replaces any delegate already set on
                // the container.
                container.setTouchDelegate(touchDelegate);
            }
        };
    }

    public static boolean isEmptyUri(Uri uri) {
        return (uri == null || uri.equals(Uri.EMPTY));
    }

    public static boolean isEmptySparseArray(SparseArray<?> sparseArray) {
        return (sparseArray == null || sparseArray.size() == 0);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /** Name of the app's default preferences file. */
    public static String getPrefsName(Context context) {
        // A package name p gives p_preferences.
        return context.getPackageName() + "_preferences";
    }

    public static boolean isNullOrBlankOrNullText(String text) {
        // Trims before both checks, so " NULL " and "   " both return true.
        return (text == null || text.trim().length() == 0
                || text.trim().equalsIgnoreCase("null"));
    }

    public static boolean isEmptyList(List<?> list) {
        return (list == null || list.size() == 0);
    }

    public static boolean isEmptyMap(Map<?, ?> map) {
        return (map == null || map.size() == 0);
    }

    public static boolean isEmptyArray(Object[] array) {
        return (array == null || array.length == 0);
    }

    public static boolean isBlank(String s) {
        // Unlike isEmpty, a string of only whitespace counts here: "  " is blank but not empty.
        return (s == null || s.trim().length() == 0);
    }

    public static boolean isActivityGone(Activity activity) {
        // An activity counts as gone as soon as isFinishing reports true.
        return activity == null || activity.isFinishing();
    }

}
