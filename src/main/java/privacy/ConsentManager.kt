/*
 * Runs consent checks and consent-record fetches for accounts. It builds request URLs and JSON
 * payloads, posts them through PrivacyNetwork, parses the replies into TrapResponse or
 * ConsentResponse objects, and saves the results through PrivacyStore and CookieProvider. One
 * process-wide manager is created lazily through Factory and kept in a volatile companion field.
 * Blocking consent checks run on a single-thread executor while the caller waits on a
 * ConditionVariable. A record fetch may start a consent check first and retry after one succeeds,
 * and its outcome is sent to three separate listener collections.
 */
package privacy

import acookie.CookieData
import acookie.CookieProvider
import android.content.Context
import android.net.Uri
import android.os.ConditionVariable
import android.os.Handler
import android.text.TextUtils
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpCookie
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import privacy.PrivacyNetwork.NetworkException

/**
 * The constructor keeps only the application context of the Context it is given, and every store,
 * cookie and logging call in this class receives that context.
 */
class ConsentManager(context: Context) : PrivacyManager2 {
    /**
     * Creates and fetches the `ConsentManager` used by [getPrivacyManager]
     */
    class Factory {
        /**
         * Double-checked creation. The first read of the volatile instance avoids locking once a
         * manager exists, and the second read under the lock stops two racing threads from each
         * building a manager.
         */
        fun getOrCreate(context: Context): ConsentManager {
            val manager = ConsentManager.getCurrentInstance()
            if (manager != null) {
                return manager
            }
            synchronized(this) {
                val currentInstance = ConsentManager.getCurrentInstance()
                if (currentInstance != null) {
                    return currentInstance
                }
                val newManager = ConsentManager(context)
                // Logger2 initialisation and the pinning flag run only on the thread that actually
                // creates the manager. Later calls return early and do not repeat them.
                Logger2.init(context)
                setCurrentInstance(newManager)
                // The certificate-pinning switch is read from a boolean resource and written to
                // PrivacyNetwork's static flag, so it applies to all later posts.
                PrivacyNetwork.pinningEnabled = context.resources.getBoolean(R.bool.guce_pinning_enabled)
                return newManager
            }
        }

        /**
         * Returns the stored instance and creates one through getOrCreate if none is stored. The
         * final `!!` depends on an instance having been stored on the creating path.
         */
        fun ensureInstance(context: Context): ConsentManager {
            val manager = getCurrentInstance()
            if (manager == null) {
                val result = getOrCreate(context)
                setCurrentInstance(result)
            }
            return getCurrentInstance()!!
        }

        /**
         * Exposes the same singleton typed as the PrivacyManager2 interface.
         */
        fun getPrivacyManager(context: Context): PrivacyManager2 {
            return ensureInstance(context)
        }
    }

    private var context: Context
    private val logTag: String = "Privacy-ACookie"
    @JvmField
    var executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Maps each HandlerTask to an optional weak Handler reference. Registering the same task again
     * replaces its handler, and notifyConsentListeners uses the handler to choose the thread the
     * task runs on.
     */
    private val consentListenerMap: HashMap<HandlerTask, WeakReference<Handler>?>
    /**
     * Strong references appended by setCallback without a duplicate check. notifyAccountListeners
     * dispatches on each listener's runtime type.
     */
    private val accountConsentListeners: MutableList<AccountConsentListener>
    /**
     * Weakly held account listeners. Cleared references are skipped during dispatch.
     */
    private val consentStateListeners: MutableList<WeakReference<PrivacyAccountListener>>
    /**
     * Host selection flags for buildUrl. If both are true, stage takes precedence over trunk.
     */
    private var useStage: Boolean = false
    private var useTrunk: Boolean = false
    private var currentAccount: Account2? = null

    companion object {
        @JvmField
        val factory: Factory = Factory()
        /**
         * Volatile, so the unlocked read in getOrCreate sees a manager that was fully constructed
         * on another thread.
         */
        @Volatile private var instance: ConsentManager? = null
        /**
         * Get current `PrivacyManager`
         */
        @JvmStatic
        fun getCurrentInstance(): ConsentManager? {
            return this.instance
        }

        /**
         * Set current `PrivacyManager`
         */
        @JvmStatic
        fun setCurrentInstance(manager: ConsentManager?) {
            // Accepts null. A later getOrCreate then builds and stores a new manager.
            instance = manager
        }

        @JvmStatic
        fun getInstance(context: Context): ConsentManager {
            return factory.ensureInstance(context)
        }

        @JvmStatic
        fun fetchConsent(force: Boolean, manager: ConsentManager, accountId: Account2?, callback: ConsentFetchCallback?) {
            fetchConsentAndNotify(force, manager, accountId, callback)
        }

        /**
         * Without force, a record the store says is still fresh is reported from cache with no
         * network call. Otherwise a fetch runs with refreshOnly equal to whether a callback
         * exists. With a callback, any completed fetch counts as success even if the record did
         * not change. Example: force=false with needsConsentRefresh false calls onSuccess at once.
         * force=true with a 500 response calls onError.
         */
        private fun fetchConsentAndNotify(force: Boolean, manager: ConsentManager, accountId: Account2?, callback: ConsentFetchCallback?) {
            if (!force) {
                val stored = manager.context
                if (!PrivacyStore.needsConsentRefresh(stored, accountId)) {
                    // A null account gives a null guid, so the record is looked up through a
                    // StringAccount holding null.
                    callback?.onSuccess(manager.getConsentRecord(accountId?.guid))
                    return
                }
            }
            val stored = manager.fetchRecordWithRetry(accountId, callback != null)
            if (callback != null) {
                if (stored) {
                    callback.onSuccess(manager.getConsentRecord(accountId?.guid))
                } else {
                    // The original exception is logged inside fetchRecordWithRetry and not passed
                    // on, so the callback only receives this generic IOException.
                    callback.onError(IOException("Failed to get response"))
                }
            }
        }

        /**
         * Paths are relative; buildUrl adds scheme, host and app-info query. fetchBlocking uses
         * consentCheckPath and fetchRecord uses consentRecordPath.
         */
        @JvmField
        val consentCheckPath: String = "/v1/consentCheck"
        private val inlineUpdatePath: String = "/v1/consent/inlineUpdate"
        @JvmField
        val inlineMailPath: String = "/v1/consent/inlineMail"
        private val inlinePcePath: String = "/v1/consent/inlinePCE"
        @JvmField
        val consentRecordPath: String = "/v1/consentRecord"
        @JvmField
        val scheme: String = "https"
        @JvmField
        val prodHost: String = "consent.example"
        @JvmField
        val stageHost: String = "stage.consent.example"
        @JvmField
        val trunkHost: String = "trunk.consent.example"
        /**
         * Header name for the per-request random token set in postConsentRequest.
         */
        @JvmField
        val yRidHeader: String = "y-rid"
        /**
         * Keys read from the params map in saveParams. The recheckTime value is in seconds and is
         * turned into milliseconds there.
         */
        @JvmField
        val recheckTimeParam: String = "recheckTime"
        @JvmField
        val gucParam: String = "guc"
    }

    /**
     * The listener collections are created before the context is assigned. setCmpSdkInfo receives
     * the application context as soon as the manager is built.
     */
    init {
        this.consentListenerMap = HashMap()
        this.accountConsentListeners = ArrayList()
        this.consentStateListeners = ArrayList()
        this.context = context.applicationContext
        PrivacyStore.setCmpSdkInfo(this.context)
    }

    /**
     * Assembles and posts one request. Device identifiers are merged first and common identifiers
     * second, so a shared key takes the common value. extraParams must be a HashMap instance (the
     * LinkedHashMap from fetchRecord qualifies), and the app-info params are written into it,
     * which changes the caller's map. The payload combines identifiers, post params, namespace,
     * GUC cookie, cookie data and optional inline JSON. NetworkException from PrivacyNetwork.post
     * is not caught here.
     */
    @Throws(NetworkException::class)
    fun postConsentRequest(policyPath: String, accountId: Account2?, extraParams: Map<String, String>?, inlineJson: JSONObject? = null): JSONObject? {
        val allParams: MutableMap<String, String> = HashMap()
        val identifiers = DeviceIdentifiers.getIdentifiers(context)
        allParams.putAll(identifiers)
        val commonParams = PrivacyManager.collectIdentifiers()
        allParams.putAll(commonParams)
        var postParams: MutableMap<String, String>
        if (extraParams == null) {
            postParams = HashMap()
        } else {
            postParams = extraParams as HashMap<String, String>
        }
        val appInfoParams = DeviceIdentifiers.getAppInfoParams(context)
        postParams.putAll(appInfoParams)
        val dashboardNamespace = DeviceIdentifiers.getDashboardNamespace(context)
        // The stored GUC cookie for this account goes into the payload only if AuthPayload finds
        // it non-empty.
        val gucCookie = PrivacyStore.getGucCookie(context, accountId)

        Logger2.logDebug(logTag, "Getting ACookie for account from ACookieProvider .... ")
        // Fetches or creates cookie data for the account guid; a null account passes a null guid.
        val cookieData = CookieProvider.getOrCreate(context).getCookieOrCreate(accountId?.guid)
        // These two strings serve only the debug log below. A missing secondary cookie is logged
        // as the text "null".
        var a1Cookie = cookieData.getPrimaryCookie().toString()
        val a3HttpCookie = cookieData.getSecondaryCookie()
        var a3Cookie: String?
        if (a3HttpCookie != null) {
            a3Cookie = a3HttpCookie.toString()
        } else {
            a3Cookie = "null"
        }

        Logger2.logDebug(logTag, "ACookie returned from ACookieProvider: $a1Cookie; $a3Cookie")

        val authPayload = AuthPayload.factory.create(allParams, postParams, dashboardNamespace, cookieData, gucCookie, inlineJson)
        val newHeaders: MutableMap<String, String> = HashMap()
        // Each request gets a fresh token under the y-rid header.
        newHeaders[yRidHeader] = RandomToken.generate()

        // Account-specific headers are merged after the token, so a header with the same name from
        // the container replaces it.
        val privacyContainer = PrivacyUtils.collectHeaders(accountId)
        if (privacyContainer != null) {
            newHeaders.putAll(privacyContainer)
        }
        return PrivacyNetwork.post(policyPath, newHeaders, authPayload.payload)
    }

    /**
     * Returns immediately. The fetch runs later as a FetchConsentTask on PrivacyThreadPool.
     */
    fun enqueueConsentFetch(accountId: Account2?, refresh: Boolean, callback: ConsentFetchCallback?) {
        val task = FetchConsentTask(refresh, this, accountId, callback)
        PrivacyThreadPool.execute(task)
    }

    /**
     * Returns fetchRecord's result unless a NetworkException occurs. For 400 and 403, a blocking
     * consent check runs with a callback that sets the retry flag on success, and the record fetch
     * is tried once more. For 451, the stock trap callback applies the response but never sets the
     * flag, so the method returns false after the check. Any other code is logged and returns
     * false. Example: a 403 followed by a successful check gives a second fetchRecord call.
     */
    fun fetchRecordWithRetry(accountId: Account2?, refreshOnly: Boolean = false): Boolean {
        try {
            return fetchRecord(accountId, refreshOnly)
        } catch (e: NetworkException) {
            val code = e.getCode()
            if (code == 400 || code == 403 || code == 451) {
                // A one-element array that the anonymous callback can flip. It is read only after
                // fetchBlocking returns, by which point the callback has run on the executor.
                val retry = booleanArrayOf(false)
                val callback: ConsentCallback
                if (code == 451) {
                    callback = ConsentCallback.factory.createTrapCallback(this, accountId)
                } else {
                    // Failures of this consent check are dropped, so the flag stays false and no
                    // retry happens.
                    callback = object : ConsentCallback.TrapCallback(this@ConsentManager, accountId) {
                        override fun onFailure(context: Context?, exception: Exception) {
                            // Failures are ignored here
                        }

                        override fun onSuccess(context: Context?, trap: TrapResponse?) {
                            super.onSuccess(context, trap)
                            retry[0] = true
                        }
                    }
                }
                fetchBlocking(accountId, null, callback)
                if (retry[0]) {
                    try {
                        // Only one retry. A second NetworkException is logged and turned into
                        // false instead of being retried.
                        return fetchRecord(accountId, refreshOnly)
                    } catch (ee: NetworkException) {
                        PrivacyLogger.newEventBuilder().sendException(context, "privacy_fetch_consent_record_failure", ee)
                        return false
                    }
                } else {
                    return false
                }
            }

            PrivacyLogger.newEventBuilder().sendException(context, "privacy_fetch_consent_record_failure", e)
            return false
        }
    }

    /**
     * Runs on PrivacyThreadPool. When a refresh is due, a fetch that reports an update has already
     * notified listeners inside fetchRecord. So listeners are notified here only when the fetch
     * returned false (it failed, or the record was unchanged) and isUpdate is set. When no refresh
     * is due, isUpdate alone triggers notification and applies the cached record.
     */
    fun scheduleRefresh(accountId: Account2?, isUpdate: Boolean) {
        PrivacyThreadPool.execute {
            val stored = context
            if (PrivacyStore.needsConsentRefresh(stored, accountId)) {
                if (fetchRecordWithRetry(accountId) == false && isUpdate) {
                    notifyConsentListeners()
                    notifyAccountListeners(accountId)
                    PrivacyStore.applyConsentRecord(context, getConfig())
                }
            } else if (isUpdate) {
                notifyConsentListeners()
                notifyAccountListeners(accountId)
                PrivacyStore.applyConsentRecord(context, getConfig())
            }
        }
    }

    /**
     * Unless refresh is forced, a GUC cookie whose recheck time has not yet passed short-circuits
     * with onLinkResolved(null) and no request. Otherwise a consent check runs in the background
     * and reports to trapListener.
     */
    fun requestTrap(accountId: Account2?, refresh: Boolean, extraParams: Map<String, String>?, trapListener: PrivacyLinkListener) {
        if (!refresh && isRecheckDeferred(accountId) == true) {
            trapListener.onLinkResolved(null)
            return
        }
        val callback = ConsentCallback.factory.createTrapListenerCallback(this, accountId, trapListener)
        requestInBackground(accountId, extraParams, callback)
    }

    /**
     * Both branches return a non-null PrivacyChoice. A missing or empty stored map gives an
     * empty-map choice and logs a "not exists" event. The raw guid is wrapped in a StringAccount
     * for the store lookup.
     */
    fun getConsentRecord(accountId: String?): PrivacyChoice {
        val stored = context
        val account = accountFor(accountId)
        val consentRecord = PrivacyStore.getConsentRecordMap(stored, account)
        if (consentRecord != null && !consentRecord.isEmpty()) {
            return PrivacyChoice(accountId, consentRecord)
        }
        PrivacyLogger.newEventBuilder()
            .putGuid(PrivacyStore.getGuid(account))
            .send(context, "privacy_cached_consent_record_not_exists")
        return PrivacyChoice(accountId, emptyMap())
    }

    /**
     * Builds scheme, chosen host and path, then appends every app-info entry as a query parameter.
     * Uri.Builder encodes keys and values. Example: with both flags false, consentRecordPath
     * becomes an https URL on prodHost ending in /v1/consentRecord followed by the app-info query
     * string.
     */
    fun buildUrl(path: String): String {
        val host: String
        if (useStage) {
            host = stageHost
        } else if (useTrunk) {
            host = trunkHost
        } else {
            host = prodHost
        }
        val builder = Uri.Builder()
            .scheme(scheme)
            .authority(host)
            .path(path)
        val queryParams = DeviceIdentifiers.getAppInfoParams(context)
        for ((key, value) in queryParams) {
            builder.appendQueryParameter(key, value)
        }
        return builder.build().toString()
    }

    /**
     * True only when a non-empty GUC cookie exists and its recheck timestamp in milliseconds is
     * later than now. Example: timestamp 5000 with now 4000 gives true; with now 6000 it gives
     * false.
     */
    fun isRecheckDeferred(accountId: Account2?): Boolean {
        val stored1 = context
        val gucCookie = PrivacyStore.getGucCookie(stored1, accountId)
        if (!TextUtils.isEmpty(gucCookie)) {
            val stored2 = context
            if (PrivacyStore.getGucCookieRecheckTimestamp(stored2, accountId) > System.currentTimeMillis()) {
                return true
            }
        }
        return false
    }

    /**
     * The caller returns at once. A pool thread then blocks inside fetchBlocking until the
     * executor finishes the check.
     */
    fun requestInBackground(accountId: Account2?, extraParams: Map<String, String>?, callback: ConsentCallback) {
        PrivacyThreadPool.execute {
            fetchBlocking(accountId, extraParams, callback)
        }
    }

    /**
     * Agent authentication proceeds only if a key pair can be ensured and a non-empty session
     * token is obtained. It then requests tokens, updates the cookies, and saves the access token
     * with its lifetime. getString throws for a missing access_token, a1Cookie or expires_in. All
     * of these are read before any update, so a missing field logs a failure and changes nothing.
     * If updateACookie skips its work, the access token is still saved.
     */
    fun authenticateAgent(accountId: Account2?) {
        if (!SessionHelper.ensureKeyPair()) {
            PrivacyLogger.newEventBuilder().send(context, "privacy_agent_authentication_key_not_generated")
            return
        }
        val stored1 = context
        val sessionToken = SessionHelper.getOrCreateDpopToken(stored1)
        if (sessionToken == null || sessionToken.length == 0) {
            return
        }
        try {
            val stored2 = context
            val response = SessionHelper.buildAuthRequest(stored2, sessionToken) ?: return
            // A response that is present but serialises to an empty string is treated as no
            // response.
            if (TextUtils.isEmpty(response.toString())) {
                return
            }
            val cookieData = CookieProvider.getOrCreate(context).getCookieOrCreate(accountId?.guid)
            val accessToken = response.getString("access_token")
            val a1Cookie = response.getString("a1Cookie")
            val a3Cookie = response.getJsonStringOrDefault("a3Cookie", null)
            // When the response has no PCE cookie, the current cookie data's a1s value is passed
            // on instead.
            val pceCookie = response.getJsonStringOrDefault("pceCookie", cookieData.a1s)
            val expiresIn = response.getLong("expires_in")
            val stored3 = context
            updateACookie(stored3, accountId, a1Cookie, a3Cookie, pceCookie)
            val stored4 = context
            AgentAuthStore.saveAccessToken(stored4, accessToken, expiresIn)
            PrivacyLogger.newEventBuilder().send(context, "privacy_agent_authentication_success")
        } catch (e: Exception) {
            PrivacyLogger.newEventBuilder().sendException(context, "privacy_agent_authentication_failure", e)
        }
    }

    /**
     * Posts a consent check on the single-thread executor and makes the caller wait. On the
     * worker, the JSON reply is parsed (a null reply gives a null TrapResponse), passed to
     * onSuccess, and followed by a possible agent authentication. The condition is opened only
     * after all of this, so the caller also waits for authentication. Any exception from the post,
     * parse, callback or authentication goes to onFailure, even if onSuccess had already run.
     */
    fun fetchBlocking(accountId: Account2?, extraParams: Map<String, String>?, callback: ConsentCallback) {
        val condition = ConditionVariable()
        executor.execute {
            try {
                val response = postConsentRequest(buildUrl(consentCheckPath), accountId, extraParams)
                callback.onSuccess(context, TrapResponse.parser.parse(response))
                maybeAuthenticateAgent(accountId)
                condition.open()
            } catch (e: Exception) {
                callback.onFailure(context, e)
                condition.open()
            }
        }
        // The calling thread waits here until the worker opens the condition in either branch.
        condition.block()
    }

    /**
     * Posts brand (empty string when absent) and the TV-mode flag, then parses the reply. It saves
     * the record, runs a consent check if meta asks for one, saves privacy links, applies the
     * record for the current user, and notifies listeners. NetworkException is rethrown so
     * fetchRecordWithRetry can inspect its code. Any other exception, including JSONException from
     * a reply missing data or meta, is logged and returns false. Error listeners are notified in
     * both cases.
     */
    @Throws(NetworkException::class)
    fun fetchRecord(accountId: Account2?, refreshOnly: Boolean): Boolean {
        try {
            val params = LinkedHashMap<String, String>()
            val brand = accountId?.brand
            var safeBrand = ""
            if (brand != null) {
                safeBrand = brand
            }
            params[PrivacyConstants.BRAND] = safeBrand
            params[PrivacyConstants.IS_TV_APP] = PrivacyUtils.isTvMode(context).toString()
            val result = postConsentRequest(buildUrl(consentRecordPath), accountId, params)
            var response: ConsentResponse? = null
            if (result != null) {
                response = ConsentResponse.factory.create(result)
            }
            // Short-circuits, so the store is asked to save only when a response was parsed.
            // `updated` holds whatever the store reports for that save.
            val updated = response != null && PrivacyStore.saveConsentRecord(context, accountId, response)
            if (response != null) {
                val cacheControl = response.meta
                // A server-requested consent check runs synchronously before the privacy links are
                // saved and listeners are notified.
                if (cacheControl.triggerConsentCheck) {
                    fetchBlocking(accountId, null, ConsentCallback.TrapCallback(this, accountId))
                }
            }
            var saved = false
            val data = response?.data
            if (data != null) {
                val recordJson = data.recordJson
                saved = PrivacyStore.savePrivacyLinks(context, accountId, recordJson)
            }
            val currentUser = PrivacyStore.getCurrentUser(context)
            val guid = PrivacyStore.getGuid(accountId)
            // The record is applied to the active configuration only when the stored current user
            // contains this account's guid.
            if (currentUser?.contains(guid) == true) {
                PrivacyStore.applyConsentRecord(context, getConfig())
            }
            PrivacyLogger.newEventBuilder()
                .send(context, "privacy_fetch_consent_record_success")
            // Consent listeners hear about the change only for the current user. Account listeners
            // are told on any update.
            if (updated == true) {
                val currentUser2 = PrivacyStore.getCurrentUser(context)
                val guid2 = PrivacyStore.getGuid(accountId)
                if (currentUser2?.contains(guid2) == true) {
                    notifyConsentListeners()
                }
                notifyAccountListeners(accountId)
            }
            // Runs on every successful pass. `saved` chooses between onAccountUpdated (links
            // saved) and onAccountLoaded.
            notifyRecordListeners(accountId, saved)
            // Example: refreshOnly=true with an unchanged record returns true, while
            // refreshOnly=false returns false for the same reply.
            return if (!refreshOnly) updated else true
        } catch (e: Exception) {
            notifyErrorListeners(accountId, e.message)
            if (e is NetworkException) {
                throw e
            } else {
                PrivacyLogger.newEventBuilder()
                    .putErrorMessage(e.message)
                    .send(context, "privacy_fetch_consent_record_failure")
                return false
            }
        }
    }

    /**
     * AccountListenerRegistry listeners receive the account's record whatever the current user is.
     * AccountListenerRegistry2 listeners receive it only when the current user string equals the
     * guid exactly. Listeners of any other type are skipped. The record is looked up again for
     * each listener.
     */
    fun notifyAccountListeners(accountId: Account2?) {
        val currentUser = PrivacyStore.getCurrentUser(context)
        for (listener in accountConsentListeners) {
            if (listener is AccountListenerRegistry) {
                val account = getConsentRecord(PrivacyStore.getGuid(accountId))
                listener.addListener(account)
            } else if (listener is AccountListenerRegistry2) {
                val guid = PrivacyStore.getGuid(accountId)
                if (currentUser == guid) {
                    val account = getConsentRecord(PrivacyStore.getGuid(accountId))
                    listener.addListener(account)
                }
            }
        }
    }

    /**
     * A task whose handler is still alive is posted to that handler's thread. A task with no
     * handler, or a cleared one, runs inline on the calling thread, which is often a pool or
     * executor thread.
     */
    fun notifyConsentListeners() {
        for (entry in consentListenerMap.entries) {
            val listener = entry.key
            val handlerRef = entry.value
            val handler = if (handlerRef != null) handlerRef.get() else null
            if (handler != null) {
                handler.post { listener.run() }
            } else {
                listener.run()
            }
        }
    }

    /**
     * Every live account listener gets onAccountRemoved carrying the failure message; cleared
     * references are skipped.
     */
    fun notifyErrorListeners(accountId: Account2?, message: String?) {
        for (entry in consentStateListeners) {
            val listener = entry.get()
            listener?.onAccountRemoved(accountId, message)
        }
    }

    /**
     * isUpdate is the privacy-links save result. When true, each live listener gets
     * onAccountUpdated with links freshly read from the store; otherwise it gets onAccountLoaded.
     */
    fun notifyRecordListeners(accountId: Account2?, isUpdate: Boolean) {
        for (entry in consentStateListeners) {
            if (isUpdate) {
                val listener = entry.get()
                listener?.onAccountUpdated(accountId, getAccountInfo(accountId))
            } else {
                val listener = entry.get()
                listener?.onAccountLoaded(accountId)
            }
        }
    }

    /**
     * Blocks the calling thread on a consent check. Only a successful check leads to a record
     * fetch with retry, and failures are silently dropped.
     */
    fun onAdsIdChanged(accountId: Account2?) {
        PrivacyLogger.newEventBuilder()
            .putGuid(PrivacyStore.getGuid(accountId))
            .send(context, "privacy_ads_id_changed")
        val retry = booleanArrayOf(false)
        val callback = object : ConsentCallback.TrapCallback(this@ConsentManager, accountId) {
            override fun onFailure(context: Context?, exception: Exception) {
                // Failures are ignored here
            }

            override fun onSuccess(context: Context?, trap: TrapResponse?) {
                super.onSuccess(context, trap)
                retry[0] = true
            }
        }
        fetchBlocking(accountId, null, callback)
        if (retry[0] == true) {
            fetchRecordWithRetry(accountId)
        }
    }

    /**
     * Runs on the executor thread inside fetchBlocking. Authentication needs three things: the
     * helper allows agent auth, the cookie provider reports promotion to v1, and the token needs
     * refreshing.
     */
    fun maybeAuthenticateAgent(accountId: Account2?) {
        if (SessionHelper.canUseAgentAuth(context) != true) {
            return
        }
        val acookieData = CookieProvider.getOrCreate(context)
        if (acookieData.isPromotedToV1() == true) {
            val stored2 = context
            if (SessionHelper.needsTokenRefresh(stored2)) {
                authenticateAgent(accountId)
            }
        }
    }

    /**
     * An empty A1 value returns at once. Each non-empty value is parsed with a "set-cookie:"
     * prefix so HttpCookie.parse reads it as a Set-Cookie header. The update continues only if A1
     * gives exactly one cookie and each non-empty A3 or PCE value also gives exactly one. Example:
     * an A1 holding two comma-separated cookies parses to size 2, and nothing is saved or logged.
     * A parse exception is caught and the inputs are written to the debug log.
     */
    private fun updateACookie(context: Context, accountId: Account2?, a1: String?, a3: String?, pce: String?) {
        if (TextUtils.isEmpty(a1)) {
            Logger2.logDebug(logTag, "A1 cookie is empty, skip update. Cookie in response: $a1; $a3")
            return
        }
        val guid = accountId?.guid
        try {
            val a1Cookies = HttpCookie.parse("set-cookie: $a1")
            val a3Cookies = if (TextUtils.isEmpty(a3)) null else HttpCookie.parse("set-cookie: $a3")
            val pceCookies = if (TextUtils.isEmpty(pce)) null else HttpCookie.parse("set-cookie: $pce")
            if (a1Cookies.size == 1) {
                if (!TextUtils.isEmpty(a3) && a3Cookies!!.size != 1) {
                    return
                }
                if (!TextUtils.isEmpty(pce) && pceCookies!!.size != 1) {
                    return
                }
                Logger2.logDebug(logTag, "Updating ACookie for account: $guid in ACookieProvider. Cookie: $a1; $a3")
                if (a1 != null) {
                    val cookieProvider = CookieProvider.getOrCreate(context)
                    // Empty A3 or PCE values are stored as null. Promotion to v1 follows the save,
                    // and maybeAuthenticateAgent depends on that promotion.
                    cookieProvider.saveAccountCookie(guid, a1, if (TextUtils.isEmpty(a3)) null else a3, if (TextUtils.isEmpty(pce)) null else pce)
                    val cookieProvider2 = CookieProvider.getOrCreate(context)
                    cookieProvider2.promoteToV1()
                }
            }
        } catch (e: Exception) {
            Logger2.logDebug(logTag, "Invalid A1 or A3 or PCECookie received: ${e.message}")
            Logger2.logDebug(logTag, "A1: $a1")
            Logger2.logDebug(logTag, "A3: $a3")
            Logger2.logDebug(logTag, "PCECookie: $pce")
        }
    }

    /**
     * Returns fetchRecordWithRetry with refreshOnly false, so true means the stored record was
     * updated.
     */
    fun refreshConsent(accountId: Account2?): Boolean = fetchRecordWithRetry(accountId)

    /**
     * Compares the passed jurisdiction, not the stored one, and also requires the account's record
     * to be enabled.
     */
    fun isAttJurisdiction(accountId: Account2?, jurisdiction: String?): Boolean {
        val guid = PrivacyStore.getGuid(accountId)
        val consent = getConsentRecord(guid)
        return consent.enabled && "att".equals(jurisdiction, ignoreCase = true)
    }

    fun isCaJurisdiction(accountId: Account2?): Boolean {
        val guid = PrivacyStore.getGuid(accountId)
        val record = getConsentRecord(guid)
        val jurisdiction = record.jurisdiction
        return record.enabled && "CA".equals(jurisdiction, ignoreCase = true)
    }

    /**
     * Reads jurisdictionType from the record params and does not check the enabled flag. A missing
     * or null value gives false.
     */
    fun isCcpaJurisdiction(accountId: Account2?): Boolean {
        val guid = PrivacyStore.getGuid(accountId)
        val params = getConsentRecord(guid).params
        if (params.containsKey("jurisdictionType")) {
            val value = params["jurisdictionType"]
            return value.equals("CCPA", ignoreCase = true)
        }
        return false
    }

    @Deprecated("")
    fun isWaJurisdiction(accountId: Account2?): Boolean {
        val guid = PrivacyStore.getGuid(accountId)
        val record = getConsentRecord(guid)
        val jurisdiction = record.jurisdiction
        return record.enabled && "WA".equals(jurisdiction, ignoreCase = true)
    }

    /**
     * Pure check. True only when isStrict is set and jurisdiction matches one of the five codes,
     * ignoring case; null gives false.
     */
    fun isStrictJurisdiction(isStrict: Boolean, jurisdiction: String?): Boolean {
        return isStrict &&
            ("CA".equals(jurisdiction, ignoreCase = true)
            || "VA".equals(jurisdiction, ignoreCase = true)
            || "CO".equals(jurisdiction, ignoreCase = true)
            || "CT".equals(jurisdiction, ignoreCase = true)
            || "UT".equals(jurisdiction, ignoreCase = true))
    }

    fun isStage(): Boolean {
        return useStage
    }

    /**
     * A non-forced trap request, so an unexpired GUC recheck time answers null without a network
     * call.
     */
    override fun sendRequest(accountId: Account2?, extraParams: Map<String, String>?, trapListener: PrivacyLinkListener) {
        requestTrap(accountId, false, extraParams, trapListener)
    }

    override fun registerHandler(consentListener: HandlerTask, reference: WeakReference<Handler>?) {
        consentListenerMap[consentListener] = reference
    }

    /**
     * Params of the current user's record, or an empty map when none is stored.
     */
    override fun getDefaultParams(): Map<String, String> {
        val stored = context
        val currentUser = PrivacyStore.getCurrentUser(stored)
        val consent = getConsentRecord(currentUser)
        return consent.params
    }

    /**
     * isDiffAccount must be computed before setCurrentUser stores the new account, or the
     * comparison would see the new value. Example: current "abc" and new guid "ABC" compare equal
     * ignoring case, so no listener notification is forced. The switch goes to CookieProvider
     * before the refresh is scheduled.
     */
    override fun setCurrentAccount(accountRecord: Account2?) {
        val isDiffAccount = !PrivacyStore.getGuid(accountRecord).equals(PrivacyStore.getCurrentUser(context), ignoreCase = true)
        val guid = accountRecord?.guid
        PrivacyStore.setCurrentUser(context, accountRecord)
        currentAccount = accountRecord
        Logger2.logDebug(logTag, "Propagate current account: $guid to ACookieProvider")
        CookieProvider.getOrCreate(context)?.switchAccount(guid)
        scheduleRefresh(accountRecord, isDiffAccount)
    }

    /**
     * Side effect: makes this account current, which also schedules a refresh. A stored trap URI
     * is returned only when it is non-empty and its recheck timestamp is still in the future;
     * otherwise the result is null and an event is logged.
     */
    override fun getUri(accountRecord: Account2?): Uri? {
        val guid = PrivacyStore.getGuid(accountRecord)
        Logger2.logDebug(logTag, "Set current account to $guid since getCachedTrap called")
        setCurrentAccount(accountRecord)
        val stored1 = context
        val trapUrl = PrivacyStore.getTrapUri(stored1, accountRecord)
        if (TextUtils.isEmpty(trapUrl)) {
            return null
        }
        val stored2 = context
        val expiryTimestamp = PrivacyStore.getTrapUriRecheckTimestamp(stored2, accountRecord)
        if (expiryTimestamp > System.currentTimeMillis()) {
            val uri = Uri.parse(trapUrl)
            PrivacyLogger.newEventBuilder()
                .putTrapUri(uri)
                .send(context, "privacy_cached_trap_exists")
            return uri
        }
        PrivacyLogger.newEventBuilder().send(context, "privacy_cached_trap_expired")
        return null
    }

    /**
     * Runs onAdsIdChanged, so the calling thread blocks on a consent check.
     */
    override fun refreshAccount(accountRecord: Account2?) {
        onAdsIdChanged(accountRecord)
    }

    /**
     * Adds the listener only if no live weak reference already holds an equal one.
     */
    override fun addAccountListener(listener: PrivacyAccountListener) {
        var wref: WeakReference<PrivacyAccountListener>? = null
        for (item in consentStateListeners) {
            if (item.get() == listener) {
                wref = item
                break
            }
        }
        if (wref == null) {
            consentStateListeners.add(WeakReference(listener))
        }
    }

    override fun setCallback(listener: AccountConsentListener) {
        accountConsentListeners.add(listener)
    }

    /**
     * Clears every stored per-account item: GUC cookie and recheck time, trap URI and recheck
     * time, consent record, privacy links, and the account's cookie in CookieProvider.
     */
    override fun setBaseUrl(accountGuid: String) {
        PrivacyStore.clearGucCookie(context, accountGuid)
        PrivacyStore.clearGucCookieRecheckTimestamp(context, accountGuid)
        PrivacyStore.clearTrapUri(context, accountGuid)
        PrivacyStore.clearTrapUriRecheckTimestamp(context, accountGuid)
        PrivacyStore.clearConsentRecord(context, accountGuid)
        PrivacyStore.clearPrivacyLinks(context, accountGuid)
        Logger2.logDebug(logTag, "Clear ACookie for account: $accountGuid in ACookieProvider")
        val factory = CookieProvider.Companion
        val cookieProvider = factory.getOrCreate(context)
        cookieProvider?.removeCookie(accountGuid)
    }

    /**
     * Logs the dismissal and runs a consent check in the background. Only on success does it
     * enqueue a forced fetch through setRefreshing(true).
     */
    override fun loadAccount(accountRecord: Account2?) {
        PrivacyLogger.newEventBuilder().send(context, "privacy_privacy_link_flow_dismissed")
        val callback = object : ConsentCallback.TrapCallback(this@ConsentManager, accountRecord) {
            override fun onFailure(context: Context?, exception: Exception) {
                // Failures are ignored here
            }

            override fun onSuccess(context: Context?, trap: TrapResponse?) {
                super.onSuccess(context, trap)
                setRefreshing(accountRecord, true)
            }
        }
        requestInBackground(accountRecord, null, callback)
    }

    override fun removeAccountListener(listener: PrivacyAccountListener) {
        consentStateListeners.removeAll { it.get() == listener }
    }

    /**
     * Reads the current user twice, once here and once inside getDefaultParams, and pairs that id
     * with the record params.
     */
    override fun getConfig(): PrivacyChoice {
        val stored = context
        val currentUser = PrivacyStore.getCurrentUser(stored)
        val params = getDefaultParams()
        return PrivacyChoice(currentUser, params)
    }

    override fun getAccountInfo(accountRecord: Account2?): PrivacyConfig2 {
        val stored = context
        return PrivacyStore.getPrivacyLinksOrDefault(stored, accountRecord)
    }

    /**
     * Traced cases: with no GP ads id, the result is whether a stored id exists. With an id whose
     * encoding equals the stored one, the result is false. With a different encoding, the new
     * value is stored and the result is whether the old stored value was non-empty. Example:
     * stored empty and id present means the id is stored and false is returned.
     */
    override fun isReady(): Boolean {
        val storedAdsId = PrivacyStore.getGpAdsId(context)
        val gpId = DeviceIdentifiers.getGpaid(context)
        if (!TextUtils.isEmpty(gpId)) {
            val encodedAdsId = PrivacyUtils.encodeInput(gpId!!)
            if (encodedAdsId != storedAdsId) {
                PrivacyStore.setGpAdsId(context, encodedAdsId)
            } else {
                return false
            }
        }
        return !TextUtils.isEmpty(storedAdsId)
    }

    override fun setRefreshing(accountRecord: Account2?, refresh: Boolean) {
        enqueueConsentFetch(accountRecord, refresh, null)
    }

    /**
     * Runs only when both guc and recheckTime are non-empty. The GUC cookie is stored, the recheck
     * time is converted from seconds to milliseconds and raised to now if already past, an event
     * is logged, and a background consent check starts. Example: "120" becomes 120000 ms, which is
     * earlier than now, so now is stored. A non-numeric recheckTime throws NumberFormatException
     * after the GUC cookie is stored. In every case, the account is then made current through
     * getUri and the cached trap is cleared.
     */
    override fun saveParams(accountRecord: Account2?, extraParams: Map<String, String>) {
        val guc = extraParams[gucParam]
        val recheckTime = extraParams[recheckTimeParam]
        if (!TextUtils.isEmpty(guc) && !TextUtils.isEmpty(recheckTime)) {
            PrivacyStore.setGucCookie(context, accountRecord, guc)
            val newRecheckTime = recheckTime!!.toLong() * 1000
            val nowMs = System.currentTimeMillis()
            var actualRecheckTime = newRecheckTime
            if (newRecheckTime < nowMs) {
                actualRecheckTime = nowMs
            }
            PrivacyStore.setGucCookieRecheckTimestamp(context, accountRecord, actualRecheckTime)
            val trapGuc = extraParams[gucParam]
            if (trapGuc != null) {
                PrivacyLogger.newEventBuilder()
                    .putGuid(PrivacyStore.getGuid(accountRecord))
                    .putGucCookie(trapGuc)
                    .send(context, "privacy_dismiss_trap_save_guc")
            }
            requestInBackground(accountRecord, null, ConsentCallback.factory.createTrapCallback(this, accountRecord))
        }
        val stored4 = context
        val uri = getUri(accountRecord)
        PrivacyStore.clearCachedTrap(stored4, uri)
    }

    /**
     * Stores the GUC cookie and recheck time, then the cookies from the response; a null response
     * changes nothing. Parsed responses hold empty strings, not nulls, for missing fields.
     */
    fun applyTrapResponse(accountRecord: Account2?, trapResponse: TrapResponse?) {
        if (trapResponse != null) {
            val stored1 = context
            val guc = trapResponse.guc
            PrivacyStore.setGucCookie(stored1, accountRecord, guc)
            val stored2 = context
            val recheckTimeMillis = trapResponse.recheckTimeMillis
            PrivacyStore.setGucCookieRecheckTimestamp(stored2, accountRecord, recheckTimeMillis)
            val stored3 = context
            val a1 = trapResponse.a1Cookie
            val a3 = trapResponse.a3Cookie
            val pce = trapResponse.pceCookie
            updateACookie(stored3, accountRecord, a1, a3, pce)
        }
    }

    /**
     * The URI is stored for any input, but the expiry timestamp only for a non-null response.
     */
    fun applyTrapTimes(accountRecord: Account2?, trapResponse: TrapResponse?) {
        val stored = context
        val uriString = trapResponse?.openUri?.toString()
        PrivacyStore.setTrapUri(stored, accountRecord, uriString.toString())
        if (trapResponse != null) {
            val stored2 = context
            val expiryMillis = trapResponse.openUriExpiryMillis
            PrivacyStore.setTrapUriRecheckTimestamp(stored2, accountRecord, expiryMillis)
        }
    }

    /**
     * Wraps a raw guid so store methods taking Account2 can be used; the wrapper has no
     * authentication headers.
     */
    fun accountFor(accountId: String?): Account2 {
        return StringAccount(accountId)
    }

    class StringAccount internal constructor(private val value: String?) : Account2 {
        override fun getGuid(): String? {
            return this.value
        }

        override fun getAuthenticationHeaders(): Map<String, String>? {
            return null
        }
    }

    /**
     * Base for results of fetchBlocking. Both methods are called on the executor thread, and
     * subclasses reach the owning manager and account through these fields.
     */
    abstract class ConsentCallback(manager: ConsentManager, accountId: Account2?) {
        abstract fun onSuccess(context: Context?, trapResponse: TrapResponse?)
        abstract fun onFailure(context: Context?, exception: Exception)

        val account: Account2?
        val manager: ConsentManager

        companion object {
            @JvmField
            val factory: CallbackFactory = CallbackFactory()
        }

        /**
         * Default trap handling. A failure is logged only when a context is given. A success
         * applies the response to the manager and logs an event when both the open URI and GUC are
         * present.
         */
        open class TrapCallback(manager: ConsentManager, accountId: Account2?) : ConsentCallback(manager, accountId) {
            override fun onFailure(context: Context?, exception: Exception) {
                if (context != null) {
                    val guid = PrivacyStore.getGuid(account)
                    PrivacyLogger.newEventBuilder()
                        .putGuid(guid)
                        .sendException(context, "privacy_fetch_trap_failure", exception)
                }
            }

            override fun onSuccess(context: Context?, trapResponse: ConsentManager.TrapResponse?) {
                val stored1 = account
                manager.applyTrapResponse(stored1, trapResponse)
                val uri = trapResponse?.openUri
                if (uri != null && trapResponse?.guc != null) {
                    val stored2 = context
                    if (stored2 != null) {
                        val guid = PrivacyStore.getGuid(account)
                        PrivacyLogger.newEventBuilder()
                            .putGuid(guid)
                            .putTrapUri(uri)
                            .putGucCookie(trapResponse.guc!!)
                            .send(context, "privacy_fetch_trap_success")
                    }
                }
            }
        }

        /**
         * Adds listener delivery on top of TrapCallback's store updates. An open URI whose expiry
         * is earlier than now is delivered as null, but the expiry times are stored either way. A
         * null response on success never reaches the listener.
         */
        class TrapListenerCallback(manager: ConsentManager, accountId: Account2?, private val trapListener: PrivacyLinkListener) : TrapCallback(manager, accountId) {
            override fun onFailure(context: Context?, exception: Exception) {
                super.onFailure(context, exception)
                trapListener.onError(exception)
            }

            override fun onSuccess(context: Context?, trapResponse: ConsentManager.TrapResponse?) {
                super.onSuccess(context, trapResponse)
                if (trapResponse != null) {
                    var url: Uri? = trapResponse.openUri
                    val openUriExpiryMillis = trapResponse.openUriExpiryMillis
                    if (openUriExpiryMillis < System.currentTimeMillis()) {
                        url = null
                    }
                    val stored1 = account
                    manager.applyTrapTimes(stored1, trapResponse)
                    trapListener.onLinkResolved(url)
                }
            }
        }

        class CallbackFactory {
            fun createTrapCallback(manager: ConsentManager, accountId: Account2?): ConsentCallback {
                return ConsentCallback.TrapCallback(manager, accountId)
            }

            fun createTrapListenerCallback(manager: ConsentManager, accountId: Account2?, listener: PrivacyLinkListener): ConsentCallback {
                return ConsentCallback.TrapListenerCallback(manager, accountId, listener)
            }
        }

        init {
            this.account = accountId
            this.manager = manager
        }
    }

    /**
     * "consentRecord" is required and getJSONObject throws JSONException without it;
     * "privacyLinks" is optional and gives null.
     */
    class ConsentRecord private constructor(parser: JSONObject) {
        val consentRecord: JSONObject = parser.getJSONObject("consentRecord")
        val recordJson: JSONObject? = parser.optJSONObject("privacyLinks")

        class ConsentRecordFactory {
            fun create(jsonObject: JSONObject): ConsentRecord {
                return ConsentRecord(jsonObject)
            }
        }

        companion object {
            @JvmField
            val factory: ConsentRecordFactory = ConsentRecordFactory()
        }
    }

    /**
     * A missing "cacheControl" object throws JSONException. triggerConsentCheck is read from the
     * meta object itself, not from cacheControl.
     */
    class CacheControl private constructor(parser: JSONObject) {
        val recheckTimeMillis: Long
        val triggerConsentCheck: Boolean
        val expiryTimeMillis: Long

        class CacheControlFactory {
            fun create(jsonObject: JSONObject): CacheControl {
                return CacheControl(jsonObject)
            }
        }

        companion object {
            @JvmField
            val factory: CacheControlFactory = CacheControlFactory()
        }

        /**
         * recheckTime defaults to the current second. expiryTime defaults to the store's limit and
         * is capped at it, and both are then turned into milliseconds. Example: expiryTime 500
         * with a limit of 300 gives 300000 ms.
         */
        init {
            val nowSeconds = System.currentTimeMillis() / 1000
            val cacheControlJSON = parser.getJSONObject("cacheControl")
            val recheckTime = cacheControlJSON.optLong("recheckTime", nowSeconds)
            this.recheckTimeMillis = recheckTime * 1000
            this.triggerConsentCheck = parser.optBoolean("triggerConsentCheck")
            val expiryTimestamp = PrivacyStore.getExpiryTimestamp()
            val expiryTime = cacheControlJSON.optLong("expiryTime", expiryTimestamp)
            val clampedExpiry = if (expiryTime <= expiryTimestamp) {
                expiryTime
            } else {
                expiryTimestamp
            }
            this.expiryTimeMillis = clampedExpiry * 1000
        }
    }

    /**
     * Both "data" and "meta" are required, and a missing one throws JSONException while this
     * object is built.
     */
    class ConsentResponse private constructor(parser: JSONObject) {
        val data: ConsentRecord = ConsentRecord.factory.create(parser.getJSONObject("data"))
        val meta: CacheControl = CacheControl.factory.create(parser.getJSONObject("meta"))

        class ConsentResponseFactory {
            fun create(jsonObject: JSONObject): ConsentResponse {
                return ConsentResponse(jsonObject)
            }
        }

        companion object {
            @JvmField
            val factory: ConsentResponseFactory = ConsentResponseFactory()
        }
    }

    /**
     * Holds the JSON body posted by postConsentRequest.
     */
    class AuthPayload(val payload: JSONObject) {

        class AuthPayloadFactory {
            /**
             * Post params seed the top level, identifiers become a list of type/id objects, then
             * locale, namespace, GUC and inline keys are added, with cookie values last. A later
             * put overwrites an earlier key of the same name. org.json's put with a null value
             * removes the key, so a null namespace or A3 cookie is left out.
             */
            fun create(identifiers: Map<String, String>, dashboardParams: Map<String, String>, namespace: String?, cookieData: CookieData?, gucCookie: String?, inlineUpdateJSON: JSONObject?): AuthPayload {
                val payload = JSONObject(dashboardParams)
                val jsonArray = JSONArray()
                for ((key, value) in identifiers) {
                    val obj = JSONObject()
                    obj.put(PrivacyConstants.TYPE, key)
                    obj.put(PrivacyConstants.ID_KEY, value)
                    jsonArray.put(obj)
                }
                // override identifiers in dashboardParams by putting them later
                payload.put(PrivacyConstants.DEVICE_IDENTIFIERS, jsonArray)
                payload.put(PrivacyConstants.DEVICE_LOCALE, DeviceIdentifiers.getLocale())
                payload.put(PrivacyConstants.NAMESPACE, namespace)
                if (!TextUtils.isEmpty(gucCookie)) {
                    payload.put(PrivacyConstants.GUC, gucCookie)
                }
                inlineUpdateJSON?.let { json ->
                    val acceptedKeys = json.keys()
                    if (acceptedKeys != null) {
                        while (acceptedKeys.hasNext()) {
                            val id = acceptedKeys.next()
                            // Inline keys can overwrite any earlier field, including the
                            // identifier list and GUC.
                            payload.put(id, json.opt(id))
                        }
                    }
                }
                cookieData?.let { cookieValues ->
                    payload.put(PrivacyConstants.A1_COOKIE, cookieValues.a1)
                    payload.put(PrivacyConstants.A3_COOKIE, cookieValues.a3)
                    payload.put(PrivacyConstants.PCE_COOKIE, cookieValues.a1s)
                }
                return AuthPayload(payload)
            }
        }

        companion object {
            @JvmField
            val factory: AuthPayloadFactory = AuthPayloadFactory()
        }
    }

    /**
     * Immutable snapshot of a parsed consent-check reply, copied field by field from the builder.
     */
    class TrapResponse(builder: TrapResponseBuilder) {
        val openUri: Uri?
        val guc: String?
        val a1Cookie: String?
        val a3Cookie: String?
        val pceCookie: String?
        val recheckTimeMillis: Long
        val openUriExpiryMillis: Long
        val hasJurisdiction: Boolean
        val jurisdiction: String?
        val hasGdprJurisdiction: Boolean
        val gdprJurisdiction: Boolean

        /**
         * Defaults apply to any field the parser does not set: nulls, zero timestamps and false
         * flags.
         */
        class TrapResponseBuilder {
            var openUri: Uri? = null
            var guc: String? = null
            var a1Cookie: String? = null
            var a3Cookie: String? = null
            var pceCookie: String? = null
            var recheckTimeMillis: Long = 0L
            var openUriExpiryMillis: Long = 0L
            var hasJurisdiction: Boolean = false
            var jurisdiction: String? = null
            var hasGdprJurisdiction: Boolean = false
            var gdprJurisdiction: Boolean = false

            fun withOpenUri(openUri: Uri?): TrapResponseBuilder {
                val uri = openUri
                this.openUri = uri
                return this
            }

            fun withGuc(guc: String?): TrapResponseBuilder {
                this.guc = guc
                return this
            }

            fun withA1Cookie(a1Cookie: String?): TrapResponseBuilder {
                this.a1Cookie = a1Cookie
                return this
            }

            fun withA3Cookie(a3Cookie: String?): TrapResponseBuilder {
                this.a3Cookie = a3Cookie
                return this
            }

            fun withPceCookie(pceCookie: String?): TrapResponseBuilder {
                this.pceCookie = pceCookie
                return this
            }

            fun withRecheckTimeMillis(recheckTimeMillis: Long): TrapResponseBuilder {
                this.recheckTimeMillis = recheckTimeMillis
                return this
            }

            fun withOpenUriExpiryMillis(openUriRecheckTimeMillis: Long): TrapResponseBuilder {
                this.openUriExpiryMillis = openUriRecheckTimeMillis
                return this
            }

            fun withHasJurisdiction(hasJurisdiction: Boolean): TrapResponseBuilder {
                this.hasJurisdiction = hasJurisdiction
                return this
            }

            fun withJurisdiction(jurisdiction: String?): TrapResponseBuilder {
                this.jurisdiction = jurisdiction
                return this
            }

            fun withHasGdprJurisdiction(hasGdprJurisdiction: Boolean): TrapResponseBuilder {
                this.hasGdprJurisdiction = hasGdprJurisdiction
                return this
            }

            fun withGdprJurisdiction(gdprJurisdiction: Boolean): TrapResponseBuilder {
                this.gdprJurisdiction = gdprJurisdiction
                return this
            }

            class BuilderFactory {
                fun create(): TrapResponseBuilder {
                    return TrapResponseBuilder()
                }
            }

            companion object {
                @JvmField
                val factory: BuilderFactory = BuilderFactory()
            }
        }

        class TrapResponseParser {
            /**
             * optString returns an empty string for a missing key, so text fields are never null
             * after parsing. recheckTime and openUriExpiryTime arrive in seconds and are both
             * turned into milliseconds. Example: recheckTime 60 becomes 60000. The has() checks
             * tell a missing jurisdiction apart from an empty one.
             */
            fun parse(jsonObject: JSONObject?): TrapResponse? {
                if (jsonObject != null) {
                    val openUrl = jsonObject.optString("openUri")
                    val guc = jsonObject.optString("guc")
                    val a1Cookie = jsonObject.optString("a1Cookie")
                    val a3Cookie = jsonObject.optString("a3Cookie")
                    val pceCookie = jsonObject.optString("pceCookie")
                    val recheckTimeMillis = jsonObject.optLong("recheckTime")
                    val rectimeMillis = jsonObject.optLong("openUriExpiryTime") * 1000
                    val hasJurisdiction = jsonObject.has("jurisdiction")
                    val jurisdiction = jsonObject.optString("jurisdiction")
                    val hasGdprJurisdiction = jsonObject.has("isGDPRJurisdiction")
                    val gdprJurisdiction = jsonObject.optBoolean("isGDPRJurisdiction", false)
                    val uri = Uri.parse(openUrl)
                    val builder = TrapResponseBuilder.factory.create()
                        .withOpenUri(uri)
                        .withGuc(guc)
                        .withA1Cookie(a1Cookie)
                        .withA3Cookie(a3Cookie)
                        .withPceCookie(pceCookie)
                        .withRecheckTimeMillis(recheckTimeMillis * 1000)
                        .withOpenUriExpiryMillis(rectimeMillis)
                        .withHasJurisdiction(hasJurisdiction)
                        .withJurisdiction(jurisdiction)
                        .withHasGdprJurisdiction(hasGdprJurisdiction)
                        .withGdprJurisdiction(gdprJurisdiction)
                    return TrapResponse(builder)
                }
                // A null reply from the network gives null, and fetchBlocking passes that null to
                // onSuccess.
                return null
            }
        }

        companion object {
            @JvmField
            val parser: TrapResponseParser = TrapResponseParser()
        }

        init {
            this.openUri = builder.openUri
            this.guc = builder.guc
            this.a1Cookie = builder.a1Cookie
            this.a3Cookie = builder.a3Cookie
            this.pceCookie = builder.pceCookie
            this.recheckTimeMillis = builder.recheckTimeMillis
            this.openUriExpiryMillis = builder.openUriExpiryMillis
            this.hasJurisdiction = builder.hasJurisdiction
            this.jurisdiction = builder.jurisdiction
            this.hasGdprJurisdiction = builder.hasGdprJurisdiction
            this.gdprJurisdiction = builder.gdprJurisdiction
        }
    }
}
