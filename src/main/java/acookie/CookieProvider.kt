package acookie

import android.content.Context
import android.content.SharedPreferences
import android.os.ConditionVariable
import android.webkit.CookieManager
import com.quatador.mobile.platform.phoenix.core.PhoenixUtils.DeviceInfo as DeviceIdProvider
import privacy.Logger2
import privacy.PrivacyLogger
import privacy.PrivacyConfig
import privacy.getBooleanOrDefault
import privacy.getStringOrDefault
import privacy.getStringSetOrDefault
import java.net.URI
import java.net.URISyntaxException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class CookieProvider private constructor(pContext: Context) {
    /**
     * The application context is kept so the singleton does not hold on to a shorter-lived
     * context.
     */
    private val context: Context = pContext.applicationContext
    private val observers: MutableList<CookieObserver> =
        CopyOnWriteArrayList<CookieObserver>()
    private val promotionListeners: MutableList<CookieEventListener> =
        ArrayList<CookieEventListener>()

    /**
     * A first run with nothing stored starts on the device account.
     */
    private var currentAccount: String? = getDefaultPrefs()?.getStringOrDefault("acookie_provider_current_account", "device")
    private val LOG_TAG = "ACookieProvider"


    private val accountCookieCache = ConcurrentHashMap<String, CookieData?>()
    private val domainCookieCache = ConcurrentHashMap<String?, CookieData?>()
    private var allCookies: MutableSet<CookieData> = CopyOnWriteArraySet<CookieData>()
    private var topLevelDomains: Set<String> =
        getDefaultPrefs()?.getStringSetOrDefault("acookie_provider_top_level_domains", DEFAULT_TOP_LEVEL_DOMAINS) ?: emptySet()
    companion object {
        private val CACHE_TTL_SECONDS = TimeUnit.DAYS.toSeconds(365)

        /**
         * Executor service for notifying cookie observers and promotion listeners.
         */
        private val notifyExecutor: ExecutorService = Executors.newSingleThreadExecutor()
        /**
         * Executor service for fetching or creating the device cookie.
         */
        private val promoteExecutor: ExecutorService = Executors.newSingleThreadExecutor()

        /**
         * Executor service for invoking cookie retrieval callbacks.
         */
        private val callbackExecutor: ExecutorService = Executors.newFixedThreadPool(5)
        private val DEFAULT_TOP_LEVEL_DOMAINS = setOf(
          "site01.example",
          "site02.example",
          "site03.example",
          "site04.example",
          "site05.example",
          "site06.example",
          "site07.example",
          "site08.example",
          "site09.example",
          "site10.example",
          "site11.example",
          "site12.example",
          "site13.example",
          "site14.example",
          "site15.example",
          "site16.example",
          "site17.example",
          "site18.example",
          "site19.example",
          "site20.example",
          "site21.example",
          "site22.example",
          "site23.example",
          "site24.example",
          "site25.example",
          "site26.example",
          "site27.example",
          "site28.example",
          "site29.example",
          "site30.example",
          "site31.example",
          "site32.example",
          "site33.example",
          "site34.example",
          "site35.example",
          "site36.example",
          "site37.example",
          "site38.example",
          "site39.example",
          "site40.example",
          "site41.example",
          "site42.example",
          "site43.example",
          "site44.example",
          "site45.example",
          "site46.example",
          "site47.example",
          "site48.example",
          "site49.example",
          "site50.example",
          "site51.example",
          "site52.example",
          "site53.example",
          "site54.example",
          "site55.example",
          "site56.example",
          "site57.example",
          "site58.example",
          "site59.example",
          "site60.example",
          "site61.example",
          "site62.example",
          "site63.example",
          "site64.example",
          "site65.example",
          "site66.example",
          "site67.example",
          "site68.example",
          "site69.example",
          "site70.example",
          "site71.example",
          "site72.example",
          "site73.example",
          "site74.example",
          "site75.example",
          "site76.example",
          "site77.example",
          "site78.example",
          "site79.example",
          "site80.example",
          "site81.example",
          "site82.example",
          "site83.example")
        @Volatile private var instance: CookieProvider? = null

        /**
         * Create or retrieve singleton instance.
         */
        @JvmStatic
        fun getOrCreate(context: Context): CookieProvider {
            // Double-checked locking. The first read skips the lock once an instance exists; the
            // second read, inside the lock, stops two threads that both saw null from building two
            // providers. This relies on instance being @Volatile.
            return peekInstance() ?: synchronized(CookieProvider::class.java) {
                peekInstance() ?: CookieProvider(context).also { setInstance(it) }
            }

        }

        /**
         * Fetch instance (can be null).
         */
        fun peekInstance(): CookieProvider? = instance

        // Passing null makes the next getOrCreate build a new provider.
        fun setInstance(pProvider: CookieProvider?) {
            instance = pProvider
        }
    }

    private fun getDefaultPrefs(): SharedPreferences? {
        return context.getSharedPreferences("acookie_provider_default", Context.MODE_PRIVATE)
    }

    private fun getCookiePrefs(): SharedPreferences? {
        return context.getSharedPreferences("acookie_provider_cookie_data", Context.MODE_PRIVATE)
    }

    /**
     * For example, the device cookie is stored under "ACookieProvider_CookieData_device".
     */
    private fun cookiePrefKey(key: String?): String {
        return "ACookieProvider_CookieData_$key"
    }

    /**
     * A null account always means the device account.
     */
    private fun resolveAccount(account: String?): String {
        return account ?: "device"
    }

    /**
     * Get or create A Cookie of an account.
     *
     * @param accountId The account to get A Cookie
     * @return The A Cookie
     */
    @Synchronized
    fun getCookieOrCreate(accountId: String?): CookieData {
        var cookie = getCookieForAccountCached(resolveAccount(accountId))
        // With no cookie for the account or the device, the cookie without BID is returned, so
        // this never returns null.
        if (cookie == null) cookie = getCookieWithoutBid()
        // A copy is returned so callers never hold the cached instance.
        return CookieData(cookie.a1, cookie.a3, cookie.a1s)
    }

    fun fetchCookie(accountGuid: String?, callback: CookieReadyCallback?) {
        val cookie = getCookieForAccountCached(accountGuid)
        if (cookie == null) {
            // On a miss the account is not used again: the device cookie is fetched or created.
            fetchCookieAsync(callback)
        } else {
            // The callback always runs on callbackExecutor, never on the caller's thread, even
            // when the cookie is already cached.
            callbackExecutor.execute { callback?.onACookieReady(CookieData(cookie.a1, cookie.a3, cookie.a1s)) }
        }

    }

    /**
     * Get A Cookie of an account.
     *
     * @param accountGuid The account to get A Cookie
     * @return The A Cookie or null if not found
     */
    fun getCookieForAccount(accountGuid: String): CookieData? {
        // The device account has nothing to fall back to, so only its own key is read.
        if(accountGuid== "device"){
            return readCookie("device")
        }

        /*
     * Search the cookie under the given account.
     */
        var cookie = readCookie(accountGuid)
        if (cookie == null) {
            /*
       * If we can't find a cookie under the given account, try the device cookie
       * and store it under the given account.
       */
            cookie = readCookie("device")
            // Copying the device cookie under the account means the next read for this account
            // finds it directly.
            if (cookie != null) writeCookie(accountGuid, cookie)
        }
        return cookie
    }

    /**
     * Asynchronously get all cookies.
     *
     * @param callback callback that will receive all cookies
     */
    fun getAllCookies(callback: CookieSetCallback?) {
        val cookies = getAllCookieSet()
        if (cookies.isNotEmpty()) {
            // The set is copied before it is handed to another thread, so later cache clears do
            // not change what the callback sees.
            val copy = cookies.toSet()
            callbackExecutor.execute { callback?.onCookiesReady(copy) }
        } else {
            fetchCurrentCookie(object : CookieReadyCallback {
                override fun onACookieReady(cookieData: CookieData) {
                    // Runs on callbackExecutor or promoteExecutor, whichever fetchCookie used.
                    val domainCookies = expandToDomains(cookieData)
                    callback?.onCookiesReady(domainCookies.toSet())
                }
            })
        }
    }

    /**
     * Get the cookie of last promoted V1 cookie.
     * NOTE: If there is no cookie, the calling thread is blocked until a cookie
     * has been fetched asynchronously.
     *
     * @return last promoted cookie
     */
    fun getLastPromotedCookieBlocking(): CookieData {
        Logger2.log(LOG_TAG, "Getting A Cookie for account: last_promoted")
        var cookie = getCookieForAccount("last_promoted")
        if (cookie != null) return cookie
        // The callback runs on promoteExecutor, so this must not be called from code already
        // running on that thread. The single thread would wait on itself and never open the lock.
        val lock = ConditionVariable()
        val array = arrayOfNulls<CookieData?>(1)
        fetchCookieAsync(object : CookieReadyCallback {
            override fun onACookieReady(aCookieData: CookieData) {
                array[0] = aCookieData
                lock.open()
            }
        })

        // The caller's thread parks here until the callback stores the cookie in array[0] and
        // opens the lock.
        lock.block()
        cookie = array[0]
        return cookie!!
    }

    /**
     * Retrieve a cached cookie. If there is no cached cookie available use the full search method.
     * If the account has no cookie, the device cookie is used.
     *
     * @param pAccountId account ID of cookie
     * @return cached cookie
     */
    @Synchronized
    fun getCookieForAccountCached(pAccountId: String?): CookieData? {
        // Null and "device" share one cache entry.
        val cookieProviderKey: String = resolveAccount(pAccountId)

        /*
     * First check if there is a cookie for the account in the cache.
     */
        var cookie = accountCookieCache.get(cookieProviderKey)
        if (cookie == null) {
            /*
       * Cookie not found. Perform a disk scan using getCookieForAccount().
       */
            cookie = getCookieForAccount(cookieProviderKey)
        }

        /*
     * Cache the cookie to avoid future disk reads.
     */if (cookie != null) {
            // ConcurrentHashMap rejects null values, so this check is required. A missing cookie
            // is never cached, so each later miss reads the preferences again.
            accountCookieCache.put(cookieProviderKey, cookie)
        }
        return cookie
    }

    @Synchronized
    fun getDomainCookie(domain: String): CookieData? {
        var cookie: CookieData? = domainCookieCache.get(domain)
        if (cookie == null) {
            val cookieData: CookieData? = getCookieForAccountCached(currentAccount)
            if (cookieData != null) {
                cookie = findCookieForDomain(cookieData, domain)
                // Domains under no top level domain produce null and are not cached, so they are
                // recomputed on every call.
                if (cookie != null) domainCookieCache.put(domain, cookie)
            }
        }
        return cookie
    }

    @Synchronized
    fun getAllCookieSet(): MutableSet<CookieData> {
        // An empty cache is rebuilt on each call. It is cleared whenever the account or the domain
        // list changes.
        if (!allCookies.isEmpty()) return allCookies
        // A null cookie expands to an empty set, which is then stored and rebuilt on the next
        // call.
        val domainCookies: MutableSet<CookieData> = expandToDomains(getCookieForAccountCached(currentAccount))
        allCookies = CopyOnWriteArraySet<CookieData>(domainCookies)
        return domainCookies
    }

    /**
     * Get cookie manager for ACookie info provider.
     *
     * @return cookie manager
     */
    val webCookieManager: CookieManager
        get() {
            return CookieManager.getInstance()
        }

    /**
     * 1) If the device cookie is available, return a copy of it.
     * 2) If the device cookie is not available, create a new cookie.
     */
    fun fetchCookieAsync(callback: CookieReadyCallback?) {
        // promoteExecutor has a single thread, so fetches run one at a time. apply() updates the
        // in-memory preferences at once, so a second queued fetch reads the device cookie written
        // by the first instead of generating another one.
        promoteExecutor.execute {
            val cookie: CookieData? = getCookieForAccount("device")
            if (cookie != null) {
                callback?.onACookieReady(CookieData(cookie.a1, cookie.a3, cookie.a1s))
            } else {
                // generateCookie resets the V1 promotion flag, so a new device cookie always
                // starts unpromoted.
                val newCookie: CookieData = generateCookie(true)
                writeCookie("device", newCookie)
                PrivacyLogger.newEventBuilder().send(context, "privacy_v0_acookie_with_bid")
                // generateCookie sets no A1S value, so a two-part copy loses nothing.
                val newCookieData: CookieData = CookieData(newCookie.a1, newCookie.a3)
                notifyCookieChanged(newCookieData)
                callback?.onACookieReady(newCookieData)
            }
        }
    }

    /**
     * Get the device id.
     *
     * @return the device id.
     */
    val deviceId: String
        get() = DeviceIdProvider.getDeviceId(context)

    /**
     * createOrRetrieve cookie without BID. Is cached in memory and written to the cookie data.
     *
     * @return cookie without bid.
     */
    @Synchronized
    fun getCookieWithoutBid(): CookieData {
        // Looked up in memory only. The first call in each process generates a new cookie and
        // writes it, and later calls reuse the in-memory one.
        var cookie: CookieData? = accountCookieCache.get("acookie_without_bid")
        if (null == cookie) {
            val newCookie: CookieData = generateCookie()
            writeCookie("acookie_without_bid", newCookie)
            PrivacyLogger.newEventBuilder().send(context, "privacy_v0_acookie_without_bid")
            cookie = newCookie

            accountCookieCache.put("acookie_without_bid", cookie)
        }
        return cookie
    }

    /**
     * Check if the cookie is promoted to V1 cookie
     *
     * @return null if the cookie data cannot be read; otherwise whether the cookie has been promoted to V1.
     */
    fun isPromotedToV1(): Boolean? {
        val cookiePrefs = getCookiePrefs() ?: return null
        return cookiePrefs.getBooleanOrDefault("ACookiePromotedToV1TempId", false)
    }



    fun notifyCookieChanged(newCookieData: CookieData) {
        Logger2.log(LOG_TAG, "Trying to notify cookie change." +
                " New A1 Cookie: " + newCookieData.a1 + "."
                + " New A3 Cookie: " + newCookieData.a3 + "."
                + " New A1S Cookie: " + newCookieData.a1s)

        // A single notify thread delivers changes to observers in the order they were sent. The
        // copy-on-write list lets addObserver run while a notification is iterating.
        notifyExecutor.execute {
            for (observer in observers) observer.onCookieChanged(newCookieData)
        }
    }


    /**
     * Promote current cookie to V1 cookie and notify the promotion listeners.
     */
    @Synchronized
    fun promoteToV1() {
        // Check if cookie is already V1
        if (getCookiePrefs()?.getBooleanOrDefault("ACookiePromotedToV1TempId", false) != true) {
            // cookie is not V1. Promote it.
            getCookiePrefs()?.edit()?.putBoolean("ACookiePromotedToV1TempId", true)?.apply()

            notifyExecutor.execute {
                val cookie = getCookieForAccount("last_promoted")
                // Logs event for V0-V1 migration
                PrivacyLogger.newEventBuilder().send(context, "privacy_v0_acookie_promoted_to_v1")
                // Logs app activity event for the promotion
                PrivacyLogger.newEventBuilder().send(context, "app_act_acookie_promoted")
                // cookie is null when there is no last promoted cookie and no device cookie.
                for (listener in promotionListeners) listener.onCookieEvent(CookieEvent.PROMOTE_V0_TO_V1, cookie)
            }
        }
    }

    @Synchronized
    fun updateTopLevelDomains(config: JSONObject) {

        // Apply the config to PrivacyConfig
        PrivacyConfig.applyConfig(context, config)
        // LinkedHashSet keeps the config order and drops duplicates. Order matters because
        // findCookieForDomain uses the first matching domain.
        val tlds: MutableSet<String> = LinkedHashSet<String>()

        // Retrieve the optional "top_level_domains" key from the config
        val tldArray = config.optJSONArray("top_level_domains")
        if (tldArray != null) {
            val length = tldArray.length()
            for (i in 0..<length) {
                if (!tldArray.optString(i).isNullOrEmpty()) {
                    tlds.add(tldArray.optString(i))
                }
            }
        }
        // If the config has no "top_level_domains" or only empty entries, tlds is empty and
        // setTopLevelDomains keeps the current list.
        setTopLevelDomains(tlds)
    }

    // Splits a cookie string into its non-blank ";"-separated parts
    private fun splitDomains(s: String): List<String> {
        val parts = s.split(";")
        val list = ArrayList<String>()
        for (o in parts) {
            val part: String = o
            // Blank parts are dropped but kept parts are not trimmed. For example, "A1=x; Path=/;"
            // gives ["A1=x", " Path=/"].
            if (part.trim().length > 0) list.add(part)
        }
        return list
    }

    /**
     * Read the cookie stored for a guid.
     *
     * @param guid account guid
     * @return cookie data
     */
    fun readCookie(guid: String): CookieData? {
        val cookiePrefs = getCookiePrefs()
        if (cookiePrefs != null) {
            val value = cookiePrefs.getStringSetOrDefault(cookiePrefKey(guid), null)
            if (value != null) return CookieData.fromStringSet(value)
        }
        return null
    }

    /**
     * Store the cookie for a guid.
     *
     * @param guid       account guid
     * @param cookieData cookie data
     */
    fun writeCookie(
        guid: String,
        cookieData: CookieData
    ) {
        getCookiePrefs()?.edit()?.putStringSet(cookiePrefKey(guid), cookieData.toStringSet())?.apply()
    }

    /**
     * Save A Cookie
     * Write the A Cookie to data file
     * Save the most recent A Cookie in memory cache
     * Notify APP and SDK A Cookie change if necessary
     *
     * @param accountId current account id, if null, will use the device account
     * @param a1CookieString    A1 cookie raw string
     * @param a3Raw    A3 cookie raw string. nullable
     * @param a1sRaw   A1Sraw string. nullable
     */
    @Synchronized
    fun saveAccountCookie(accountId: String?, a1CookieString: String, a3Raw: String?, a1sRaw: String?
    ) {
        val a1 = CookieData.parseAttribute(a1CookieString, "Max-Age")
        val a3 = if (a3Raw != null) CookieData.parseAttribute(a3Raw, "Max-Age") else null
        val a1s = if (a1sRaw != null) CookieData.parseAttribute(a1sRaw, "Max-Age") else null
        val cookieData = CookieData(a1, a3, a1s)

        // Store as the last promoted cookie
        Logger2.log(LOG_TAG, "Saving A Cookie of account: last_promoted."
                + " Cookie: " + cookieData.a1 + ";" + cookieData.a3)
        // Every save also becomes the last promoted cookie, whatever account it belongs to.
        writeCookie("last_promoted", cookieData)

        // Cache A Cookie
        accountCookieCache.put(resolveAccount(accountId), cookieData)
        writeCookie(resolveAccount(accountId), cookieData)
        Logger2.log(LOG_TAG, "Saving A Cookie of account: " + resolveAccount(accountId) + "."
                + " Cookie: " + cookieData.a1 + "; " + cookieData.a3)

        // If cached cookie is updated, should also sync with memory cache
        if (resolveAccount(accountId) == currentAccount) {
            // With no A3 for the current account, A3 is expired on every top level domain. flush()
            // writes the change to storage so it is not lost.
            if(a3Raw==null){
                // remove any cookie in webkit's CookieManager
                Logger2.log(LOG_TAG, "A3 cookie is null for current account, " +
                        "we need to remove any existing A3 cookie in Webkit's CookieManager")
                val cookieManager = webCookieManager
                for (t in topLevelDomains) {
                    expireWebCookie(cookieManager, "A3", t)
                }
                cookieManager.flush()
            }
            notifyCookieChanged(cookieData)
            // Keep the device cookie in sync with the current account
            if (currentAccount != "device") {
                accountCookieCache.put("device", cookieData)
                writeCookie("device", cookieData)

                val logger = Logger2
                logger.log(LOG_TAG, "Sync device cookie with current account: " + currentAccount)
                logger.log(LOG_TAG, "Saving A Cookie of account: device."
                        + " Cookie: " + cookieData.a1 + "; " + cookieData.a3)
            }
            // Domain and expanded caches were built from the old cookie; clearing makes the next
            // lookup rebuild them from cookieData.
            clearCaches()
        }
    }

    /**
     * Expire web cookie now.
     *
     * @param cookieName name of the cookie to expire
     * @param domain     domain of which to expire the cookie
     */
    fun expireWebCookie(cookieManager: CookieManager, cookieName: String, domain: String) {
        // The https scheme matches the Secure attribute of the expiring cookie.
        cookieManager.setCookie("https://" + domain, buildExpireCookieString(cookieName, domain))
    }

    /**
     * Switch current account and sync the device cookie with it.
     * Can set account as null for device account.
     *
     * @param account new account to switch to
     */
    @Synchronized
    fun switchAccount(account: String?) {
        // resolve account name
        val nextAccount: String = resolveAccount(account)

        // return if there is nothing to change
        if (nextAccount == currentAccount) return

        // switch the current account
        val logger = Logger2
        logger.log(LOG_TAG, "Current account changed. Before: $currentAccount. After: $nextAccount")

        // get cookie for next account
        val nextCookie: CookieData? = getCookieForAccountCached(nextAccount)

        // Sync local Stored device cookie
        if (nextAccount != "device" && nextCookie != null) {
            logger.log(LOG_TAG, "Sync device cookie with current account: $nextAccount")
            logger.log(LOG_TAG, "Save A Cookie of account: device."
                    + " Cookie: " + nextCookie.a1 + "; " + nextCookie.a3)

            accountCookieCache.put("device", nextCookie)
            writeCookie("device", nextCookie)
        }

        // Notify SDK cookie change
        if (nextCookie != null) {
            notifyCookieChanged(nextCookie)
        } else {
            // No cookie is stored for the next account, so fetchCookie falls back to the device
            // cookie or creates one. Observers are notified from its callback, which may run after
            // this method returns.
            fetchCookie(nextAccount, object : CookieReadyCallback {
                override fun onACookieReady(aCookieData: CookieData) {
                    notifyCookieChanged(aCookieData)
                }
            })
        }

        // Set next account as current account in local data file
        getDefaultPrefs()?.edit()?.putString("acookie_provider_current_account", nextAccount)?.apply()

        // Clear the caches. The next time cookie is needed, the cookie for nextAccount will be used
        clearCaches()
        // Assigned after the caches are cleared, while the lock is still held, so no synchronized
        // reader sees the new account with stale domain caches.
        currentAccount = nextAccount
    }

    /**
     * Set current domain list
     *
     * @param value new domains list
     */
    @Synchronized
    fun setTopLevelDomains(value: Set<String>) {
        // An empty list is ignored, so a bad config cannot wipe the domains. An equal set is a
        // no-op, so the caches are not cleared for nothing.
        if (!value.isEmpty() && value != topLevelDomains) {
            clearCaches()
            topLevelDomains = value
            getDefaultPrefs()?.edit()?.putStringSet("acookie_provider_top_level_domains", value)?.apply()
        }
    }


    /**
     * Add a ACookie change observer. Will be notified if cookie changes.
     *
     * @param observer new observer
     */
    @Synchronized
    fun addObserver(observer: CookieObserver) {
        observers.add(observer)
    }

    /**
     * Remove cookie associated with provided guid.
     *
     * @param guid    Guid to remove
     */
    @Synchronized
    fun removeCookie(guid: String) {
        getCookiePrefs()?.edit()?.remove(cookiePrefKey(guid))?.apply()
    }


    private fun clearCaches() {
        allCookies.clear()
        domainCookieCache.clear()
    }

    /**
     * Create the Set-Cookie header string; Will always be secure and httpOnly.
     *
     * @param pName   Name of cookie being set
     * @param pValue  Identity whose value is set in the cookie
     * @return a "Set-Cookie" header string
     */
    private fun buildSetCookieHeader(pName: String, pValue: CookieIdentity): String {

        // Create initial header string
        val header = (pName + "=" + pValue.value + "; Path=/; Domain=site01.example"
                + "; Secure; HttpOnly")

        // A1 is sent with SameSite=Lax and A3 with SameSite=None; other names get no SameSite.
        // SameSite=None is only accepted on Secure cookies, which this header always is.
        val sameSite: String? = if ((pName== "A1")) "Lax" else if ((pName== "A3")) "None" else null

        // Add SameSite setting if it is defined
        return if (sameSite != null) (header + "; SameSite=" + sameSite) else header
    }

    /**
     * Copy the specified cookie to multiple cookies for every possible top level domain.
     *
     * @param e Cookie to expand
     */
    @Synchronized
    fun expandToDomains(e: CookieData?): HashSet<CookieData> {
        // One cookie per top level domain. With the 83 default domains the set holds up to 83
        // entries; equal entries collapse in the HashSet.
        val cookies: HashSet<CookieData> = HashSet()
        if (e == null) return cookies

        // Parse supplied cookie
        val a1 = splitDomains(e.a1)
        val a3 = if ((e.a3) != null) splitDomains(e.a3) else null
        val a1s = if ((e.a1s) != null) splitDomains(e.a1s) else null

        // Update domain for every top level domain
        for (tld in topLevelDomains) {
            val a1Cookie: String = CookieData.findAttribute(a1, "Domain", tld)
            val a3Cookie: String? =
                if (a3 != null) CookieData.findAttribute(a3, "Domain", tld) else null
            val a1sCookie: String? =
                if (a1s != null) CookieData.findAttribute(a1s, "Domain", tld) else null
            val cdata: CookieData = CookieData(a1Cookie, a3Cookie, a1sCookie)
            cookies.add(cdata)
        }

        return cookies
    }

    /**
     * Create the header string used by the expire method.
     *
     * @param name   Name of cookie being set
     * @param domain Domain of cookie being set
     * @return a "Set-Cookie" header string
     */
    fun buildExpireCookieString(name: String, domain: String): String {
        // The cookie is valid for three more seconds and then expires. Secure is included so the
        // browser accepts it over the https URL used in expireWebCookie.
        return name + "=; Secure; Max-Age=3; Domain=" + domain
    }

    /*
 * Generate a cookie.
 *
 * @param withBid true if the BID is to be included in the A1 cookie
 * @return the new cookie
 */
    fun generateCookie(withBid: Boolean = false): CookieData {

        val a1Value = if (withBid) {
            CookieIdentity(context, true) // Request BID to be included in A1 cookie
        } else {
            CookieIdentity()
        }

        // reset the promotion flag upon new A Cookie generation
        getCookiePrefs()?.edit()?.putBoolean("ACookiePromotedToV1TempId", false)?.apply()

        // Always built without context, so A3 never carries the BID, even when A1 does.
        val a3Value = CookieIdentity() // A3 cookie never includes the BID


        val a1 = buildSetCookieHeader("A1", a1Value)
        val a3 = buildSetCookieHeader("A3", a3Value)
        val newCookie: CookieData = CookieData(a1, a3)

        Logger2.log(LOG_TAG, "New V0 A Cookie with BID " + withBid
                + " generated: " + newCookie.a1 + "; " + newCookie.a3)
        return newCookie
    }

    /**
     * Get the latest A Cookie.
     * Will return the A Cookie of the account that was set by [switchAccount].
     * If there is no valid A Cookie, will generate one.
     *
     * @return latest cookie.
     */
    val currentCookie: CookieData
        @Synchronized
        get() {
            Logger2.log(LOG_TAG, "Getting A Cookie for current account: " + currentAccount)
            // Never null: falls back to the device cookie, then to the cookie without BID.
            return getCookieOrCreate(currentAccount)
        }

    /**
     * Asynchronously get the latest A Cookie.
     * Will return the A Cookie of the account that was set by [switchAccount].
     * If there is no valid A Cookie, will fetch the A Cookie or generate one.
     *
     * @param callback callback that will receive the latest A Cookie
     */
    fun fetchCurrentCookie(callback: CookieReadyCallback) {
        Logger2.log(LOG_TAG, "Getting A Cookie for current account with callback: " + currentAccount)
        fetchCookie(currentAccount, callback)
    }

    /**
     * Get the current account's A Cookie that will work with a provided domain.
     * Will return the A Cookie of the account that was set by [switchAccount].
     * If there is no valid A Cookie, will use a cookie without BID.
     *
     * @return domain-specific A Cookie, or null if the domain matches no top level domain
     */
    @Synchronized
    fun getCookieForDomain(domain: String): CookieData? {
        // The current account's cookie is tried first and the cookie without BID second. The
        // result is null only if the domain is under no top level domain.
        return getDomainCookie(domain) ?: findCookieForDomain(getCookieWithoutBid(), domain)
    }

    /**
     * Asynchronously get the current account's A Cookie that will work with a provided domain.
     * Will return the A Cookie of the account that was set by [switchAccount].
     * If there is no valid A Cookie, will fetch the A Cookie or generate one.
     *
     * @param domain   used to find the correct cookie
     * @param callback asynchronous callback to receive the domain-specific A Cookie
     */
    fun fetchCookieForDomain(domain: String, callback: NullableCookieCallback?) {
        var domainCookie: CookieData? = getDomainCookie(domain)
        if (domainCookie != null) {
            // Cached hits are delivered on callbackExecutor, so the callback is asynchronous on
            // both paths.
            callbackExecutor.execute { callback?.onACookieReady(domainCookie) }
        } else {
            fetchCurrentCookie(object : CookieReadyCallback {
                override fun onACookieReady(cookieData: CookieData) {
                    domainCookie = findCookieForDomain(cookieData, domain)
                    callback?.onACookieReady(domainCookie)
                }
            })
        }
    }

    /**
     * Returns a specialized cookie for the specified domain.  The supplied cookie may or
     * may not have domain information.
     * Returns null if the domain matches no top level domain.
     *
     * @param e        Input cookie
     * @param domain   Domain to use
     */
    private fun findCookieForDomain(
        e: CookieData,
        domain: String
    ): CookieData? {
        // Parse supplied cookie
        val a1 = splitDomains(e.a1)
        val a3 = if ((e.a3) != null) splitDomains(e.a3) else null
        val a1s = if ((e.a1s) != null) splitDomains(e.a1s) else null

        // Look for the top level domain of the supplied domain
        for (tld in topLevelDomains) {
            // Match the top level domain itself or any of its subdomains
            if (domain == tld || domain.endsWith(".$tld")) {
                // Reached for the first domain that is equal to, or a parent of, the given one.
                // For example, "news.site01.example" matches "site01.example", but
                // "xsite01.example" does not, because of the leading dot.
                val a1Cookie: String = CookieData.findAttribute(a1, "Domain", tld)
                val a3Cookie: String? =
                    if (a3 != null) CookieData.findAttribute(a3, "Domain", tld) else null
                val a1sCookie: String? =
                    if (a1s != null) CookieData.findAttribute(a1s, "Domain", tld) else null
                val appropriateCookie: CookieData = CookieData(a1Cookie, a3Cookie, a1sCookie)
                return appropriateCookie
            }
        }

        // No top level domain matched
        return null
    }

    /**
     * Returns a specialized cookie for the specified url
     * The cookie returned may or may not be appropriate for the url. Only the domain is used.
     * @param url      URL to use
     */
    @Synchronized
    fun getCookieForUrl(url: String): CookieData? {
        try {
            var host = URI(url).host ?: return null
            if (host.startsWith("www.")) host = host.substring("www.".length)
            return getCookieForDomain(host)
        } catch (e: URISyntaxException) {
            Logger2.log(LOG_TAG, "Syntax error for URL: $url")
        }
        return null
    }

    /**
     * Asynchronously returns a specialized cookie for the specified url.
     * The cookie returned may or may not be appropriate for the url. Only the domain is used.
     *
     * @param url      URL to use
     * @param callback asynchronous callback to receive the cookie
     */
    fun fetchCookieForUrl(url: String, callback: NullableCookieCallback?) {
        try {
            var host = URI(url).host ?: run { callbackExecutor.execute { callback?.onACookieReady(null) }; return }
            if (host.startsWith("www.")) host = host.substring("www.".length)
            fetchCookieForDomain(host, callback)
        } catch (e: URISyntaxException) {
            Logger2.log(LOG_TAG, "Syntax error for URL: $url")
            // Even a malformed URL answers the callback, with null and asynchronously, so callers
            // always get a reply.
            callbackExecutor.execute { callback?.onACookieReady(null) }
        }
    }

}
