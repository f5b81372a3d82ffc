/*
 * Holds a fixed copy of the cookie and identity values read from a CookieState, together with a
 * cookie store of its own. The two-argument constructor fills that store with every cookie from
 * the source store and then adds one more cookie. The no-argument constructor gives an empty
 * instance instead: nulls for most fields, -1 for the visit count, empty strings for the locale
 * and carrier fields, and the shared DEFAULT_COOKIE_STORE. Because every field is final, each
 * instance stays unchanged once built, apart from what is later added to its cookie store.
 */
package app.telemetry2;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;

import app.cookies.CookieState;

public class CookieData {

    /**
     * The extra cookie passed to the two-argument constructor, kept here and also added to
     * cookieStore.
     */
    public final HttpCookie cookie;
    public final HttpCookie primaryCookie;
    @Deprecated
    public final HttpCookie legacyCookie;
    public final Boolean enabled;
    @Deprecated
    public final String legacyVersion;
    public final Boolean isNew;
    public final String spaceId, siteId, device, appId, userId;
    public final String guid, region;
    /**
     * This is a primitive int, so an empty instance cannot use null here and uses -1 instead.
     */
    public final int visitCount;
    public final Boolean debug;
    public final String crumb, lang;
    public final String country, carrier, appVersion;
    public final String market;
    public final CookieStore cookieStore;
    public final String deviceId, androidId, advertisingId, fallbackAdvertisingId;

    // Shared cookie store used by the empty cookie data.
    public static final CookieStore DEFAULT_COOKIE_STORE = (new CookieManager()).getCookieStore();

    /**
     * Copies each field from the state one by one, then builds a fresh store, so adding cookies to
     * this instance's store does not change the source store's list; the cookie objects themselves
     * are added as they are, not copied.
     */
    public CookieData(CookieState cookieManager, HttpCookie bCookie) {
        this.primaryCookie = cookieManager.primaryCookie;
        this.legacyCookie = cookieManager.legacyCookie;
        this.enabled = cookieManager.enabled;
        this.legacyVersion = cookieManager.legacyVersion;
        this.isNew = cookieManager.isNew;
        this.spaceId = cookieManager.spaceId;
        this.siteId = cookieManager.siteId;
        this.appId = cookieManager.appId;
        this.userId = cookieManager.userId;
        this.visitCount = cookieManager.visitCount;
        this.debug = cookieManager.debug;
        this.crumb = cookieManager.crumb;
        this.device = cookieManager.device;
        this.guid = cookieManager.guid;
        this.region = cookieManager.region;
        this.lang = cookieManager.lang;
        this.country = cookieManager.country;
        this.carrier = cookieManager.carrier;
        this.market = cookieManager.market;
        this.appVersion = cookieManager.appVersion;
        this.deviceId = cookieManager.deviceId;
        this.androidId = cookieManager.androidId;
        this.advertisingId = cookieManager.advertisingId;
        this.fallbackAdvertisingId = cookieManager.fallbackAdvertisingId;
        this.cookieStore = new CookieManager().getCookieStore();
        // Copy every cookie of the source store, then add the given cookie.
        for (HttpCookie cookie : cookieManager.cookieStore.getCookies()) {
            // A null URI adds the cookie without tying it to any URI.
            this.cookieStore.add(null, cookie);
        }
        this.cookie = bCookie;
        // The given cookie is added last, after the copied ones; CookieStore.add throws
        // NullPointerException if bCookie is null.
        this.cookieStore.add(null, bCookie);
    }

    public CookieData() {
        this.cookie = null;
        this.primaryCookie = null;
        this.legacyCookie = null;
        this.enabled = null;
        this.legacyVersion = null;
        this.isNew = null;
        this.spaceId = null;
        this.siteId = null;
        this.device = null;
        this.appId = null;
        this.userId = null;
        this.guid = null;
        this.region = null;
        // -1 rather than 0, because the int field cannot hold null.
        this.visitCount = -1;
        this.debug = null;
        this.crumb = "";
        this.lang = "";
        this.country = "";
        this.carrier = "";
        this.market = "";
        this.appVersion = "";
        // Every empty instance shares this one store, so a cookie added through one of them is
        // seen by all of them.
        this.cookieStore = DEFAULT_COOKIE_STORE;
        this.deviceId = null;
        this.androidId = null;
        this.advertisingId = null;
        this.fallbackAdvertisingId = null;
    }
}
