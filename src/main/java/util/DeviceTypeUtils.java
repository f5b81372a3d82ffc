package util;

import android.content.Context;
import android.content.res.Configuration;

public final class DeviceTypeUtils {
    private DeviceTypeUtils() {}

    /** A large or extra-large screen counts as a tablet. */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
