/*
 * Keeps an in-memory CookieStore and the user's guid, saved to the yconfig_cookies preferences as
 * name=value strings plus a guid and reloaded in the constructor. setCookie and the update methods
 * change the store or the guid, rewrite the whole saved set, and then tell cookie or completion
 * listeners. getCookieData bundles the store, guid, device id and Android id with a B cookie.
 */
package cookies;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.cookies.CookieState;
import app.telemetry2.CookieData;
import util.ConfigUtils;

/**
 * The cookies and identifiers the config fetch sends: a cookie store kept in preferences, the
 * installation's device id and the guid of the signed-in user.
 */
public class ConfigDatabase {
    public interface CompletionListener {
        void onCompleted(int count, ConfigDatabase db);
    }

    public interface CookieListener {
        void onCookieChanged(ConfigDatabase db, CookieData cookie);
    }

    private static final String PREFS = "yconfig_cookies";

    private final Context context;
    private final CookieStore store = new CookieManager().getCookieStore();
    /**
     * The list is copy-on-write, so a listener added during a setCookie notification does not
     * break the loop, although that notification misses it.
     */
    private final List<CookieListener> cookieListeners = new CopyOnWriteArrayList<>();
    private CompletionListener completionListener;
    private String guid;

    ConfigDatabase(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SharedPreferences prefs = prefs();
        guid = prefs.getString("guid", null);
        // The value is everything after the first '=', so "k=a=b" restores cookie k with value
        // "a=b".
        for (String entry : prefs.getStringSet("cookies", java.util.Collections.<String>emptySet())) {
            int eq = entry.indexOf('=');
            // Skips entries with no '=' (eq -1) or an empty name (eq 0).
            if (eq > 0) {
                // Only name and value are saved, so every restored cookie gets this same domain
                // and these flags, whatever it had before.
                store.add(null, ConfigUtils.createCookie(entry.substring(0, eq), entry.substring(eq + 1), ".portal.example", true, -1));
            }
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void setCompletionListener(CompletionListener listener) {
        this.completionListener = listener;
        // A new listener is called at once with the current cookie count.
        if (listener != null) {
            listener.onCompleted(store.getCookies().size(), this);
        }
    }

    public void addCookieListener(CookieListener listener) {
        if (listener != null) cookieListeners.add(listener);
    }

    /** Adds or replaces a cookie and the user's guid, then tells the listeners. */
    public synchronized void setCookie(HttpCookie cookie, String guid) {
        // CookieStore.add replaces a stored cookie that has the same name, domain and path instead
        // of adding a duplicate.
        store.add(null, cookie);
        this.guid = guid;
        // The whole store is rewritten each time, and two cookies with the same name and value
        // collapse into one saved entry.
        java.util.Set<String> saved = new java.util.HashSet<>();
        for (HttpCookie c : store.getCookies()) {
            saved.add(c.getName() + "=" + c.getValue());
        }
        prefs().edit().putStringSet("cookies", saved).putString("guid", guid).apply();
        CookieData data = getCookieData();
        for (CookieListener listener : cookieListeners) {
            listener.onCookieChanged(this, data);
        }
    }

    /** The signed-in account's guid and the cookies of its credential header ("a=1; b=2"). */
    public synchronized void updateYahooAccount(String guid, String cookieHeader, CompletionListener listener) {
        if (cookieHeader != null) {
            // For example, "a=1; b=2" splits into "a=1" and " b=2", and trimming gives cookies a=1
            // and b=2.
            for (String part : cookieHeader.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    store.add(null, ConfigUtils.createCookie(part.substring(0, eq).trim(), part.substring(eq + 1).trim(), ".portal.example", true, -1));
                }
            }
        }
        updateAccount(guid, listener);
    }

    /** An account of another provider: only its guid is kept, its credential stays with it. */
    public synchronized void updateNonYahooAccount(String guid, String credential, CompletionListener listener) {
        updateAccount(guid, listener);
    }

    public synchronized void updateBCookie(HttpCookie cookie, CompletionListener listener) {
        // Keeps the current guid, and the cookie listeners are told through setCookie before the
        // completion listener is called.
        setCookie(cookie, guid);
        if (listener != null) {
            listener.onCompleted(store.getCookies().size(), this);
        }
    }

    private void updateAccount(String guid, CompletionListener listener) {
        // An empty guid is stored as null, so readers never see an empty guid.
        this.guid = guid == null || guid.isEmpty() ? null : guid;
        java.util.Set<String> saved = new java.util.HashSet<>();
        for (HttpCookie c : store.getCookies()) {
            saved.add(c.getName() + "=" + c.getValue());
        }
        prefs().edit().putStringSet("cookies", saved).putString("guid", this.guid).apply();
        if (listener != null) {
            listener.onCompleted(store.getCookies().size(), this);
        }
    }

    public CookieData getCookieData() {
        CookieState state = new CookieState();
        state.cookieStore = store;
        state.guid = guid;
        state.deviceId = ConfigUtils.getDeviceId(context);
        state.androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // The B cookie is derived again on every call from a hash of the device id and is never
        // added to the store.
        HttpCookie bCookie = ConfigUtils.createCookie("B", ConfigUtils.hash(state.deviceId), ".portal.example", true, -1);
        return new CookieData(state, bCookie);
    }

    public CookieData getAllCookieData() {
        return getCookieData();
    }
}
