/*
 * A plain holder of public mutable fields with no behaviour. enabled defaults to true, isNew and
 * debug default to false, and crumb, lang, country, carrier, market and appVersion start empty.
 */
package app.cookies;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;

/**
 * Values read from the stored cookies and identifiers, from which a CookieData is made.
 */
public class CookieState {
    public HttpCookie primaryCookie;
    public HttpCookie legacyCookie;
    public Boolean enabled = Boolean.TRUE;
    public String legacyVersion;
    public Boolean isNew = Boolean.FALSE;
    public String spaceId, siteId, appId, userId;
    public int visitCount;
    public Boolean debug = Boolean.FALSE;
    public String crumb = "", device, guid, region, lang = "", country = "", carrier = "", market = "", appVersion = "";
    public String deviceId, androidId, advertisingId, fallbackAdvertisingId;
    /**
     * Each instance gets its own in-memory store from a new CookieManager, shared with no other
     * instance.
     */
    public CookieStore cookieStore = new CookieManager().getCookieStore();
}
