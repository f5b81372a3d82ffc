/*
 * Static helpers used around account handling: reading the app's label, getting and setting the
 * current username by reflection on a CurrentAccount class, reading a stored username from
 * preferences, turning a token lifetime into an absolute expiry in seconds, flattening URI query
 * parameters into a map, and sorting accounts by display name. The reflective getter and setter
 * look up the class and static method on every call and swallow lookup or invocation failures, so
 * callers get null or nothing instead of an exception. No state is kept between calls.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

class AccountUtils {

    /**
     * Prefers the label resource id; if that id is set but cannot be resolved, returns an empty
     * string rather than falling back to the package manager. With no label resource it asks the
     * package manager, returning an empty string when the manager or the label is null.
     */
    static CharSequence getAppLabel(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int labelRes = applicationInfo.labelRes;
        if (labelRes != 0) {
            try {
                return context.getString(labelRes);
            } catch (Resources.NotFoundException e) {
                return "";
            }
        }
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return "";
        }
        CharSequence labelName = packageManager.getApplicationLabel(applicationInfo);
        if (labelName != null) {
            return labelName;
        }
        return "";
    }

    /**
     * Calls the static get(Context) on CurrentAccount by reflection; any lookup, access or
     * invocation failure yields null, as does a null returned by the method itself.
     */
    static String getCurrentUsername(Context context) {
        try {
            Class<?> phoenixSdkCurrentAccount = Class.forName("com.quatador.mobile.platform.phoenix.core.CurrentAccount");
            Method getMethod = phoenixSdkCurrentAccount.getMethod("get", Context.class);
            return (String) getMethod.invoke(null, context);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            return null;
        }
    }

    /**
     * Reads the "username" key from the preferences file named after the package; returns null
     * when the key is absent.
     */
    static String getStoredUsername(Context context) {
        SharedPreferences phoenixPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return phoenixPrefs.getString("username", null);
    }

    /**
     * Returns the current time in seconds plus the lifetime in seconds, as a decimal string. With
     * the clock at 1000 s and expiresIn "120" the result is "1120"; a null or non-numeric input
     * keeps the 3600-second default, giving "4600".
     */
    static String computeExpiryTime(String expiresIn) {
        long current = System.currentTimeMillis();
        long time = 0L;
        // Converts to whole seconds before the addition, so the lifetime and the result are both
        // in seconds.
        current /= 1000;
        long duration = 3600L; // default response to 1 hour
        try {
            duration = Long.parseLong(expiresIn);
        } catch (NumberFormatException nfe) {
            // ignore
        }
        time = current + duration;
        return String.valueOf(time);
    }

    static HashMap<String, String> parseQueryParams(Uri uri) {
        HashMap<String, String> params = new HashMap<>();
        // Each parameter name maps to its first value only; for a=1&a=2 the map holds a -> "1".
        for (String key : uri.getQueryParameterNames()) {
            params.put(key, uri.getQueryParameter(key));
        }
        return params;
    }

    /**
     * Orders by display name ignoring case, with null names before non-null ones and two nulls
     * equal; for example null, "alice", "Bob" sort in that order.
     */
    private static int compareAccounts(Account2 a1, Account2 a2) {
        if ((a1.getDisplayName() == null) && (a2.getDisplayName() != null)) {
            return -1; // nulls go before non-nulls
        } else if ((a1.getDisplayName() != null) && (a2.getDisplayName() == null)) {
            return 1; // non-nulls go after nulls
        } else if ((a1.getDisplayName() == null) && (a2.getDisplayName() == null)) {
            return 0; // both null
        }
        return a1.getDisplayName().compareToIgnoreCase(a2.getDisplayName());
    }

    static void setCurrentUsername(Context context, String username) {
        try {
            Class<?> phoenixSdkCurrentAccount = Class.forName("com.quatador.mobile.platform.phoenix.core.CurrentAccount");
            Method setMethod = phoenixSdkCurrentAccount.getMethod("set", Context.class, String.class);
            // A null username is passed as an empty string, so the reflective set call never
            // receives null.
            username = (username == null) ? "" : username;
            setMethod.invoke(null, context, username);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // ignore
        }
    }

    /**
     * Sorts the given list in place; a null or empty list is left untouched.
     */
    static void sortAccounts(List<Account2> accounts) {
        // Sort accounts by display name, case-insensitive, accounts without one first
        if (accounts != null && accounts.size() > 0) {
            Collections.sort(accounts, (a1, a2) -> AccountUtils.compareAccounts(a1, a2));
        }
    }
}
