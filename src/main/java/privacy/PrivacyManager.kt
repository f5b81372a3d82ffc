/*
 * Produces privacy URLs (do-not-sell, dashboard, notices, choices and consent pages) for a
 * PrivacyClient request and reports each one through the request's callback. Each request is
 * handed to PrivacyThreadPool. There it may refresh the stored consent record when it is absent or
 * stale, and may check a jurisdiction to decide whether the link may be shown. Most flows then
 * post request parameters to the device-session endpoint and turn the JSON reply into a
 * PrivacyUrl, logging start, success and failure events along the way. The companion holds one
 * lazily created shared instance. Its set of identifier providers feeds the parameters of every
 * request built by buildRequestParams.
 */
package privacy

import acookie.CookieProvider
import android.content.Context
import android.net.Uri
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONException
import org.json.JSONObject

class PrivacyManager {
    /**
     * Providers whose identifiers collectIdentifiers merges into request parameters. The
     * copy-on-write set lets iteration proceed while a pool task adds to it, and a provider
     * already present is not added again.
     */
    private val clients: MutableSet<IdentifierProvider> = CopyOnWriteArraySet()

    /**
     * The add is not done at once: it is queued on PrivacyThreadPool and goes into the set of the
     * shared instance returned by getOrCreateInstance.
     */
    fun registerClient(privacyClient: IdentifierProvider) {
        PrivacyThreadPool.execute { getOrCreateInstance().clients.add(privacyClient) }
    }

    /**
     * Later writes win on duplicate keys, so the order of the puts sets precedence. For example,
     * if a provider's identifiers contain the APP_SOURCE key, that value is replaced by
     * request.packageName at the end, while a device identifier with the same key as
     * DEVICE_VERIFIER would replace the client id. This method runs inside the pool tasks below
     * before each device-session call.
     */
    fun buildRequestParams(request: PrivacyClient): Map<String, String> {
        val params: MutableMap<String, String> = HashMap()
        params[PrivacyConstants.DEVICE_VERIFIER] = request.clientId
        params.putAll(collectIdentifiers())
        params.putAll(DeviceIdentifiers.getIdentifiers(request.context))
        params.putAll(DeviceIdentifiers.getAppInfoParams(request.context))
        params[PrivacyConstants.APP_SOURCE] = request.packageName

        // Drop any "bcookie" identifier and add the A1 cookie from the cookie provider.
        params.remove("bcookie")
        // The cookie stays empty when there is no provider, no last promoted cookie, or no primary
        // cookie value. As a result, A1_COOKIE is present in the returned map in every case.
        var a1Cookie = ""
        val provider = CookieProvider.getOrCreate(request.context)
        if (provider != null) {
            val current = provider.getLastPromotedCookieBlocking()
            if (current != null) {
                val pair = current.getPrimaryCookie()
                a1Cookie = pair?.value.orEmpty()
            }
        }
        params[PrivacyConstants.A1_COOKIE] = a1Cookie
        return params
    }

    /**
     * Sends auth headers only when SessionHelper allows agent auth; otherwise headers stay null.
     * The agent is re-authenticated before getAuthHeaders is read, so the headers come from the
     * refreshed session. The params map becomes the JSON body of the POST. Any NetworkException
     * propagates to the calling flow's catch block.
     */
    @Throws(PrivacyNetwork.NetworkException::class)
    private fun fetchDeviceSession(
        context: Context,
        account: Account2?,
        params: Map<String, String>
    ): JSONObject {
        var headers: Map<String, String>? = null
        if (SessionHelper.canUseAgentAuth(context)) {
            val consentManager = ConsentManager.getInstance(context)
            if (SessionHelper.needsTokenRefresh(context)) {
                consentManager.authenticateAgent(account)
            }
            headers = SessionHelper.getAuthHeaders(context)
        }
        return PrivacyNetwork.post(
            "https://api.login.example/oauth2/device_session",
            headers,
            JSONObject(params))!!
    }

    /**
     * Order of work: log the start, build params, fetch the device session, refresh consent if
     * needed, fetch legal links in TV mode, then build the result. When request.callback is null
     * the result is computed and logged but delivered nowhere.
     */
    private fun prepareDoNotSellLink(request: PrivacyClient) {
        try {
            PrivacyLogger.newEventBuilder().send(request.context, "privacy_prepare_do_not_sell_link")
            val params = buildRequestParams(request)
            val response = fetchDeviceSession(request.context, request.privacyAccount, params)
            // Consent is refreshed when no record is stored or the stored one is due for refresh.
            // In this flow the refresh happens only after the device-session call has already
            // returned.
            if (!PrivacyStore.hasConsentRecord(request.context, request.privacyAccount) ||
                PrivacyStore.needsConsentRefresh(request.context, request.privacyAccount)
            ) {
                ConsentManager.getInstance(request.context).refreshConsent(request.privacyAccount)
            }
            // Legal links are fetched only in TV mode; elsewhere fromDoNotSell receives null for
            // them.
            val legalLinks: PrivacyResponse? =
                if (PrivacyUtils.isTvMode(request.context)) fetchLegalLinks(request.context, request.privacyAccount) else null
            val result = PrivacyUrl.fromDoNotSell(response, legalLinks, request)
            // The success event is logged only when the result carries a uri, but the callback
            // receives the result either way.
            result.uri?.let {
                PrivacyLogger.newEventBuilder().putDoNotSellUri(it)
                    .send(request.context, "privacy_prepare_do_not_sell_link_success")
            }
            if (request.callback != null) {
                request.callback!!.onSuccess(result)
            }
        } catch (e: Exception) {
            // Any exception from the steps above is logged with the exception, passed to onError
            // on the pool thread, and not rethrown.
            PrivacyLogger.newEventBuilder()
                .sendException(request.context, "privacy_prepare_do_not_sell_link_failure", e)
            if (request.callback != null) {
                request.callback!!.onError(e)
            }
        }
    }

    /**
     * Returns at once; fetchDashboard runs later on a pool thread, and its callbacks arrive on
     * that thread.
     */
    fun fetchDashboardAsync(request: PrivacyClient) {
        PrivacyThreadPool.execute { fetchDashboard(request) }
    }

    /**
     * Differs from the do-not-sell flow only in building its result through buildDashboardResult.
     * That method performs the consent refresh and the TV-mode legal-links fetch after the device
     * session has been fetched.
     */
    private fun fetchDashboard(request: PrivacyClient) {
        try {
            PrivacyLogger.newEventBuilder().send(request.context, "privacy_prepare_dashboard")
            val params = buildRequestParams(request)
            val response = fetchDeviceSession(request.context, request.privacyAccount, params)
            val result = buildDashboardResult(response, request)
            result.uri?.let {
                PrivacyLogger.newEventBuilder().putDashboardUri(it)
                    .send(request.context, "privacy_dashboard_success")
            }
            if (request.callback != null) {
                request.callback!!.onSuccess(result)
            }
        } catch (e: Exception) {
            PrivacyLogger.newEventBuilder().sendException(request.context, "privacy_dashboard_failure", e)
            if (request.callback != null) {
                request.callback!!.onError(e)
            }
        }
    }

    /**
     * Refreshes consent when the record is missing or stale, then hands the session JSON and
     * optional legal links to fromDashboard. Its checked exceptions are left to fetchDashboard's
     * catch.
     */
    @Throws(PrivacyNetwork.NetworkException::class, IOException::class, JSONException::class)
    private fun buildDashboardResult(json: JSONObject, request: PrivacyClient): PrivacyUrl {
        var shouldRefresh = !PrivacyStore.hasConsentRecord(request.context, request.privacyAccount)
        shouldRefresh = shouldRefresh || PrivacyStore.needsConsentRefresh(request.context, request.privacyAccount)
        if (shouldRefresh) {
            ConsentManager.getInstance(request.context).refreshConsent(request.privacyAccount)
        }
        val legalLinks: PrivacyResponse? =
            if (PrivacyUtils.isTvMode(request.context)) fetchLegalLinks(request.context, request.privacyAccount) else null
        return PrivacyUrl.fromDashboard(json, legalLinks, request)
    }

    /**
     * Consent is refreshed before the jurisdiction check because isCaJurisdiction reads that
     * record. Outside CA, the method throws IllegalStateException, skips the network call entirely
     * and goes to the error path. The device-session call here receives
     * PrivacyUtils.buildHeaders(request) as its parameter map instead of buildRequestParams.
     */
    private fun prepareCaLink(request: PrivacyClient) {
        try {
            PrivacyLogger.newEventBuilder().send(request.context, "privacy_prepare_ca_privacy_notice_link")
            val consentManager = ConsentManager.getInstance(request.context)
            var shouldRefresh = !PrivacyStore.hasConsentRecord(request.context, request.privacyAccount)
            shouldRefresh = shouldRefresh || PrivacyStore.needsConsentRefresh(request.context, request.privacyAccount)
            if (shouldRefresh) {
                consentManager.refreshConsent(request.privacyAccount)
            }
            if (!consentManager.isCaJurisdiction(request.privacyAccount)) {
                throw IllegalStateException("Should not show CA privacy notice link")
            }
            val headers = PrivacyUtils.buildHeaders(request)
            val response = fetchDeviceSession(request.context, request.privacyAccount, headers)
            val result = PrivacyUrl.fromResponse(response, request)
            result.uri?.let {
                PrivacyLogger.newEventBuilder().putPrivacyNoticeUri(it)
                    .send(request.context, "privacy_prepare_ca_privacy_notice_link_success")
            }
            if (request.callback != null) {
                request.callback!!.onSuccess(result)
            }
        } catch (e: IllegalStateException) {
            PrivacyLogger.newEventBuilder().putErrorMessage(e.message)
                .send(request.context, "privacy_prepare_ca_privacy_notice_link_failure")
            if (request.callback != null) {
                request.callback!!.onError(e)
            }
        } catch (e: JSONException) {
            PrivacyLogger.newEventBuilder().putErrorMessage(e.message)
                .send(request.context, "privacy_prepare_ca_privacy_notice_link_failure")
            if (request.callback != null) {
                request.callback!!.onError(e)
            }
        } catch (e: IOException) {
            PrivacyLogger.newEventBuilder().putErrorMessage(e.message)
                .send(request.context, "privacy_prepare_ca_privacy_notice_link_failure")
            if (request.callback != null) {
                request.callback!!.onError(e)
            }
        } catch (e: PrivacyNetwork.NetworkException) {
            PrivacyLogger.newEventBuilder().sendException(request.context, "privacy_prepare_ca_privacy_notice_link_failure", e)
            if (request.callback != null) {
                request.callback!!.onError(e)
            }
        } catch (e: Exception) {
            PrivacyLogger.newEventBuilder().putErrorMessage(e.message)
                .send(request.context, "privacy_prepare_ca_privacy_notice_link_failure")
            if (request.callback != null) {
                request.callback!!.onError(e)
            }
        }
    }

    /**
     * Follows the do-not-sell order without legal links. Unlike the link flows, it logs the
     * success event whether or not the result has a uri.
     */
    private fun fetchEeccConsentPage(request: PrivacyClient) {
        try {
            PrivacyLogger.newEventBuilder().send(request.context, "privacy_fetch_eecc_consent_page_initiated")
            val params = buildRequestParams(request)
            val response = fetchDeviceSession(request.context, request.privacyAccount, params)
            if (!PrivacyStore.hasConsentRecord(request.context, request.privacyAccount) ||
                PrivacyStore.needsConsentRefresh(request.context, request.privacyAccount)
            ) {
                ConsentManager.getInstance(request.context).refreshConsent(request.privacyAccount)
            }
            val result = PrivacyUrl.fromEecc(response, request)
            PrivacyLogger.newEventBuilder().send(request.context, "privacy_fetch_eecc_consent_page_success")
            if (request.callback != null) {
                request.callback!!.onSuccess(result)
            }
        } catch (e: Exception) {
            PrivacyLogger.newEventBuilder().sendException(request.context, "privacy_fetch_eecc_consent_page_failure", e)
            if (request.callback != null) {
                request.callback!!.onError(e)
            }
        }
    }

    /**
     * Logs no events. The result comes from fromWaHealth without any device-session call, so the
     * only work before success is the consent refresh and the WA jurisdiction gate.
     */
    private fun prepareWaHealthLink(request: PrivacyClient) {
        try {
            val consentManager = ConsentManager.getInstance(request.context)
            var shouldRefresh = !PrivacyStore.hasConsentRecord(request.context, request.privacyAccount)
            shouldRefresh = shouldRefresh || PrivacyStore.needsConsentRefresh(request.context, request.privacyAccount)
            if (shouldRefresh) {
                consentManager.refreshConsent(request.privacyAccount)
            }
            if (!consentManager.isWaJurisdiction(request.privacyAccount)) {
                throw IllegalStateException("Should not show WA consumer health privacy policy link")
            }
            val result = PrivacyUrl.fromWaHealth()
            if (request.callback != null) {
                request.callback!!.onSuccess(result)
            }
        } catch (e: Exception) {
            if (request.callback != null) {
                request.callback!!.onError(e)
            }
        }
    }

    /**
     * Like the WA flow, but it gates on isAttJurisdiction for request.brand and needs no network
     * reply to build its result.
     */
    private fun preparePartnerChoicesLink(request: PrivacyClient) {
        try {
            val consentManager = ConsentManager.getInstance(request.context)
            var shouldRefresh = !PrivacyStore.hasConsentRecord(request.context, request.privacyAccount)
            shouldRefresh = shouldRefresh || PrivacyStore.needsConsentRefresh(request.context, request.privacyAccount)
            if (shouldRefresh) {
                consentManager.refreshConsent(request.privacyAccount)
            }
            if (!consentManager.isAttJurisdiction(request.privacyAccount, request.brand)) {
                throw IllegalStateException("Should not show your Acme privacy choices link")
            }
            val result = PrivacyUrl.fromPartnerChoices()
            if (request.callback != null) {
                request.callback!!.onSuccess(result)
            }
        } catch (e: Exception) {
            if (request.callback != null) {
                request.callback!!.onError(e)
            }
        }
    }

    /**
     * The jurisdiction gate runs before buildRequestParams and the device-session call, so a
     * request that may not show the link makes no session request.
     */
    private fun preparePrivacyChoicesLink(request: PrivacyClient) {
        try {
            PrivacyLogger.newEventBuilder().send(request.context, "privacy_prepare_your_privacy_choices_link")
            val consentManager = ConsentManager.getInstance(request.context)
            var shouldRefresh = !PrivacyStore.hasConsentRecord(request.context, request.privacyAccount)
            shouldRefresh = shouldRefresh || PrivacyStore.needsConsentRefresh(request.context, request.privacyAccount)
            if (shouldRefresh) {
                consentManager.refreshConsent(request.privacyAccount)
            }
            // Read after the possible refresh, so enabled and jurisdiction come from the newest
            // stored record. The jurisdiction value is also passed on to fromPrivacyChoices.
            val consentResponse = consentManager.getConsentRecord(
                PrivacyStore.getGuid(request.privacyAccount))
            val isEnabled = consentResponse.enabled
            val value = consentResponse.jurisdiction
            if (!consentManager.isStrictJurisdiction(isEnabled, value)) {
                throw IllegalStateException("Should not show your privacy choices link")
            }
            val params = buildRequestParams(request)
            val response = fetchDeviceSession(request.context, request.privacyAccount, params)
            val result = PrivacyUrl.fromPrivacyChoices(response, request, value)
            result.uri?.let {
                PrivacyLogger.newEventBuilder().putYourPrivacyChoicesUri(it)
                    .send(request.context, "privacy_prepare_your_privacy_choices_link_success")
            }
            if (request.callback != null) {
                request.callback!!.onSuccess(result)
            }
        } catch (e: Exception) {
            PrivacyLogger.newEventBuilder().sendException(request.context, "privacy_prepare_your_privacy_choices_link_failure", e)
            if (request.callback != null) {
                request.callback!!.onError(e)
            }
        }
    }

    /**
     * The blank-url check runs on the caller's thread. An empty url is therefore logged and
     * reported to onError synchronously, before anything is queued. The failure event name is
     * built from the link's key.
     */
    private fun openPrivacyLink(request: PrivacyClient, privacyLink: PrivacyConfig2.PrivacyLinkItem) {
        val url = privacyLink.url
        if (url.isEmpty()) {
            PrivacyLogger.newEventBuilder().putErrorMessage("Url can not be blank")
                .send(request.context, PrivacyLogger.buildEventName(privacyLink.key, PrivacyLogger.EventType.FAILURE))
            if (request.callback != null) {
                request.callback!!.onError(IllegalArgumentException("Url can not be blank"))
            }
            return
        }
        PrivacyThreadPool.execute { openPrivacyLinkTask(request, privacyLink) }
    }

    /**
     * Fetches a device session only when the link item requires one; otherwise fromPrivacyLink
     * receives a null response. As in the CA flow, the session call is given
     * PrivacyUtils.buildHeaders(request) as its parameters.
     */
    private fun openPrivacyLinkTask(request: PrivacyClient, privacyLink: PrivacyConfig2.PrivacyLinkItem) {
        try {
            PrivacyLogger.newEventBuilder()
                .send(request.context, PrivacyLogger.buildEventName(privacyLink.key, PrivacyLogger.EventType.PREPARE))
            val consentManager = ConsentManager.getInstance(request.context)
            var shouldRefresh = !PrivacyStore.hasConsentRecord(request.context, request.privacyAccount)
            shouldRefresh = shouldRefresh || PrivacyStore.needsConsentRefresh(request.context, request.privacyAccount)
            if (shouldRefresh) {
                consentManager.refreshConsent(request.privacyAccount)
            }
            val headers = PrivacyUtils.buildHeaders(request)
            var response: JSONObject? = null
            if (privacyLink.requiresDeviceSession) {
                response = fetchDeviceSession(request.context, request.privacyAccount, headers)
            }
            val result = PrivacyUrl.fromPrivacyLink(request, privacyLink, response)
            // The uri is logged as its string form under a success event name derived from the
            // link key.
            result.uri?.let { uri ->
                PrivacyLogger.newEventBuilder().putUri(uri.toString())
                    .send(request.context, PrivacyLogger.buildEventName(privacyLink.key, PrivacyLogger.EventType.SUCCESS))
            }
            if (request.callback != null) {
                request.callback!!.onSuccess(result)
            }
        } catch (e: Exception) {
            PrivacyLogger.newEventBuilder()
                .sendException(request.context, PrivacyLogger.buildEventName(privacyLink.key, PrivacyLogger.EventType.FAILURE), e)
            if (request.callback != null) {
                request.callback!!.onError(e)
            }
        }
    }

    /**
     * Same sequence as the EECC page: session first, then the consent refresh, then
     * fromMailConsents. Its success event is logged unconditionally.
     */
    private fun fetchMailConsentsPage(request: PrivacyClient) {
        try {
            PrivacyLogger.newEventBuilder().send(request.context, "privacy_fetch_mail_consents_page_initiated")
            val params = buildRequestParams(request)
            val response = fetchDeviceSession(request.context, request.privacyAccount, params)
            if (!PrivacyStore.hasConsentRecord(request.context, request.privacyAccount) ||
                PrivacyStore.needsConsentRefresh(request.context, request.privacyAccount)
            ) {
                ConsentManager.getInstance(request.context).refreshConsent(request.privacyAccount)
            }
            val result = PrivacyUrl.fromMailConsents(response, request)
            PrivacyLogger.newEventBuilder().send(request.context, "privacy_fetch_mail_consents_page_success")
            if (request.callback != null) {
                request.callback!!.onSuccess(result)
            }
        } catch (e: Exception) {
            PrivacyLogger.newEventBuilder().sendException(request.context, "privacy_fetch_mail_consents_page_failure", e)
            if (request.callback != null) {
                request.callback!!.onError(e)
            }
        }
    }

    /**
     * Same sequence as the mail consents page, but the success event is logged only when a
     * partner-consent uri is present.
     */
    private fun fetchPceConsentPage(request: PrivacyClient) {
        try {
            PrivacyLogger.newEventBuilder().send(request.context, "privacy_fetch_pce_consent_page_initiated")
            val params = buildRequestParams(request)
            val response = fetchDeviceSession(request.context, request.privacyAccount, params)
            if (!PrivacyStore.hasConsentRecord(request.context, request.privacyAccount) ||
                PrivacyStore.needsConsentRefresh(request.context, request.privacyAccount)
            ) {
                ConsentManager.getInstance(request.context).refreshConsent(request.privacyAccount)
            }
            val result = PrivacyUrl.fromPce(response, request)
            result.uri?.let {
                PrivacyLogger.newEventBuilder().putPartnerConsentUri(it)
                    .send(request.context, "privacy_fetch_pce_consent_page_success")
            }
            if (request.callback != null) {
                request.callback!!.onSuccess(result)
            }
        } catch (e: Exception) {
            PrivacyLogger.newEventBuilder().sendException(request.context, "privacy_fetch_pce_consent_page_failure", e)
            if (request.callback != null) {
                request.callback!!.onError(e)
            }
        }
    }

    /**
     * Each queue method hands the matching prepare method to PrivacyThreadPool and returns at
     * once. Results and errors reach request.callback on the pool thread.
     */
    private fun queueDoNotSellLink(request: PrivacyClient) {
        PrivacyThreadPool.execute { prepareDoNotSellLink(request) }
    }

    private fun queueCaLink(request: PrivacyClient) {
        PrivacyThreadPool.execute { prepareCaLink(request) }
    }

    fun fetchEeccConsentPageAsync(request: PrivacyClient) {
        PrivacyThreadPool.execute { fetchEeccConsentPage(request) }
    }

    private fun queueWaHealthLink(request: PrivacyClient) {
        PrivacyThreadPool.execute { prepareWaHealthLink(request) }
    }

    /**
     * Works inline rather than through a prepare method and logs nothing. On success it delivers
     * PrivacyUrl.empty(), so the callback learns only that the ATT jurisdiction gate passed for
     * request.brand.
     */
    private fun queuePartnerCaLink(request: PrivacyClient) {
        PrivacyThreadPool.execute {
            try {
                val consentManager = ConsentManager.getInstance(request.context)
                var shouldRefresh = !PrivacyStore.hasConsentRecord(request.context, request.privacyAccount)
                shouldRefresh = shouldRefresh || PrivacyStore.needsConsentRefresh(request.context, request.privacyAccount)
                if (shouldRefresh) {
                    consentManager.refreshConsent(request.privacyAccount)
                }
                if (!consentManager.isAttJurisdiction(request.privacyAccount, request.brand)) {
                    throw IllegalStateException("Should not show Acme CA privacy notice link")
                }
                val result = PrivacyUrl.empty()
                if (request.callback != null) {
                    request.callback!!.onSuccess(result)
                }
            } catch (e: Exception) {
                if (request.callback != null) {
                    request.callback!!.onError(e)
                }
            }
        }
    }

    private fun queuePartnerChoicesLink(request: PrivacyClient) {
        PrivacyThreadPool.execute { preparePartnerChoicesLink(request) }
    }

    private fun queuePrivacyChoicesLink(request: PrivacyClient) {
        PrivacyThreadPool.execute { preparePrivacyChoicesLink(request) }
    }

    fun fetchMailConsentsPageAsync(request: PrivacyClient) {
        PrivacyThreadPool.execute { fetchMailConsentsPage(request) }
    }

    fun fetchPceConsentPageAsync(request: PrivacyClient) {
        PrivacyThreadPool.execute { fetchPceConsentPage(request) }
    }

    companion object {
        @Volatile
        private var sharedInstance: PrivacyManager? = null

        /**
         * Runs synchronously on the caller's thread. A null account passes a null guid to
         * getConsentRecord. The result is true only when the record is enabled and the device is
         * not in TV mode.
         */
        fun isPrivacyNoticeRequired(context: Context, account: Account2?): Boolean {
            val enabledForAccount = ConsentManager.getInstance(context).getConsentRecord(account?.guid).enabled
            return enabledForAccount && !PrivacyUtils.isTvMode(context)
        }

        @JvmStatic
        fun registerClientStatic(client: IdentifierProvider) {
            getOrCreateInstance().registerClient(client)
        }

        /**
         * Same effect as registerClientStatic.
         */
        @JvmStatic
        fun setParametersProvider(provider: IdentifierProvider) = registerClientStatic(provider)

        @JvmStatic
        fun prepareDoNotSellLinkAsync(request: PrivacyClient) {
            val manager = getOrCreateInstance()
            manager.queueDoNotSellLink(request)
        }

        @JvmStatic
        fun prepareCaLinkAsync(request: PrivacyClient) {
            val manager = getOrCreateInstance()
            manager.queueCaLink(request)
        }

        fun loadDashboard(request: PrivacyClient) {
            getOrCreateInstance().fetchDashboardAsync(request)
        }

        @JvmStatic
        fun preparePartnerCaLinkAsync(request: PrivacyClient) {
            val manager = getOrCreateInstance()
            manager.queuePartnerCaLink(request)
        }

        fun loadEeccConsentPage(request: PrivacyClient) {
            getOrCreateInstance().fetchEeccConsentPageAsync(request)
        }

        fun openPrivacyLinkAsync(request: PrivacyClient, privacyLink: PrivacyConfig2.PrivacyLinkItem) {
            getOrCreateInstance().openPrivacyLink(request, privacyLink)
        }

        @JvmStatic
        fun prepareWaHealthLinkAsync(request: PrivacyClient) {
            val manager = getOrCreateInstance()
            manager.queueWaHealthLink(request)
        }

        @JvmStatic
        fun preparePartnerChoicesLinkAsync(request: PrivacyClient) {
            val manager = getOrCreateInstance()
            manager.queuePartnerChoicesLink(request)
        }

        @JvmStatic
        fun preparePrivacyChoicesLinkAsync(request: PrivacyClient) {
            val manager = getOrCreateInstance()
            manager.queuePrivacyChoicesLink(request)
        }

        /**
         * Opens the account's stored privacy link of the given key; without one the callback hears
         * an error.
         */
        fun openStoredLinkAsync(request: PrivacyClient, key: String) {
            // The lookup runs on the caller's thread. Keys compare case-insensitively, so "Terms"
            // finds a link keyed "terms", and the first such link in the list wins.
            val link = PrivacyStore.getPrivacyLinksOrDefault(request.context, request.privacyAccount)
                .links.find { it.key.equals(key, ignoreCase = true) }
            if (link == null) {
                // The error is delivered synchronously on the caller's thread. With a null
                // callback the miss is silent.
                request.callback?.onError(IllegalStateException("No privacy link for $key"))
            } else {
                openPrivacyLinkAsync(request, link)
            }
        }

        fun loadMailConsentsPage(request: PrivacyClient) {
            getOrCreateInstance().fetchMailConsentsPageAsync(request)
        }

        fun loadPceConsentPage(request: PrivacyClient) {
            getOrCreateInstance().fetchPceConsentPageAsync(request)
        }

        /**
         * Runs on the calling flow's thread and is reached only in TV mode from the shown flows.
         * Parse or network failures are thrown to the caller's catch, so the success event is
         * logged only after parsing succeeds.
         */
        @Throws(PrivacyNetwork.NetworkException::class, IOException::class, JSONException::class)
        fun fetchLegalLinks(context: Context, account: Account2?): PrivacyResponse {
            PrivacyLogger.newEventBuilder().send(context, "privacy_fetch_legal_links")
            val uri = Uri.parse("https://api.login.example/api/v1/legal/links")
                .buildUpon()
                .appendQueryParameter("locale", DeviceIdentifiers.getLocale())
                .build()
            val headers = PrivacyUtils.collectHeaders(account)
            val json: JSONObject = PrivacyNetwork.getOrCreate().getJson(uri.toString(), headers)!!
            val result = PrivacyResponse.parse(json)!!
            PrivacyLogger.newEventBuilder().send(context, "privacy_fetch_legal_links_success")
            return result
        }

        /**
         * Iterates the shared instance's providers in the order they were added and skips null
         * maps. A later provider overwrites an earlier one on the same key: if the first returns
         * {id=1} and the second {id=2}, the result is {id=2}. With no providers the result is an
         * empty map.
         */
        fun collectIdentifiers(): Map<String, String> {
            val result: MutableMap<String, String> = HashMap()
            for (client in getOrCreateInstance().clients) {
                val map = client.identifiers
                if (map != null) {
                    result.putAll(map)
                }
            }
            return result
        }

        /**
         * Double-checked locking: the unlocked read avoids the lock once the instance exists. The
         * second read inside the lock keeps two racing threads from creating two managers.
         */
        private fun getOrCreateInstance(): PrivacyManager {
            var manager = sharedInstance
            if (manager == null) {
                synchronized(this) {
                    manager = sharedInstance
                    if (manager == null) {
                        manager = PrivacyManager()
                        sharedInstance = manager
                    }
                }
            }
            return manager!!
        }
    }
}
