package privacy

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import acookie.CookieProvider
import dpop.DpopProof
import dpop.KeyStoreManager
import org.json.JSONObject

object SessionHelper {
    private const val DPOP_HEADER = "DPoP"
    private const val AUTH_HEADER = "Authorization"
    private const val COOKIE_HEADER = "Cookie"

    @JvmStatic
    fun buildAuthRequest(context: Context, dPoPToken: String): JSONObject {
        val uri = getDeviceCookieUri(context = context).toString()
        val body = JSONObject()
        body.put(PrivacyConstants.SOURCE, PrivacyConstants.SDK_NAME)
        body.put(PrivacyConstants.SOURCE_VERSION, PrivacyConstants.SDK_VERSION)
        body.put(PrivacyConstants.APP_SOURCE, context.packageName)
        body.put(PrivacyConstants.APP_SOURCE_VERSION, DeviceIdentifiers.getAppVersion(context = context))
        val headers: MutableMap<String, String> = HashMap()
        headers[DPOP_HEADER] = dPoPToken
        // Each of these three lookups blocks, and any of them may yield null.
        val cA1 = CookieProvider.getOrCreate(context)?.getLastPromotedCookieBlocking()?.a1Cookie()
        val cA3 = CookieProvider.getOrCreate(context)?.getLastPromotedCookieBlocking()?.a3Cookie()
        val cId = CookieProvider.getOrCreate(context)?.getLastPromotedCookieBlocking()?.idCookie()

        // A null A1 cookie becomes the text "null". A3 and ID are appended with ";" only when
        // non-blank, e.g. a1 "x", blank a3, id "y" gives "x;y".
        var cookieValue = "$cA1"

        if (cA3 != null) {
            if (!cA3.isBlank()) {
                cookieValue = "$cookieValue;$cA3"
            }
        }

        if (cId != null) {
            if (!cId.isBlank()) {
                cookieValue = "$cookieValue;$cId"
            }
        }

        headers[COOKIE_HEADER] = cookieValue
        return PrivacyNetwork.post(uri, headers, body)!!
    }

    @JvmStatic
    fun getOrCreateDpopToken(context: Context): String? {
        var token: String? = null
        try {
            if (PrivacyUtils.isEnabled()) {
                token = AgentAuthStore.getDpopToken(context = context)
                // The proof is created once and cached. Later calls return the stored value, so it
                // stays bound to POST on the device cookies URI.
                if (token == null || token.isEmpty()) {
                    val deviceUri = getDeviceCookieUri(context = context)
                    token = DpopProof.createProof("sdk_privacy_agentAuthKey", "POST", deviceUri, null)
                    AgentAuthStore.saveDpopToken(context = context, dpopToken = token)
                }
            }
        } catch (e: Exception) {
            PrivacyLogger
                .newEventBuilder().putErrorMessage(e.toString())
                .send(context, "privacy_dpop_create_failure")
        }
        return token
    }

    @JvmStatic
    fun ensureKeyPair(): Boolean {
        if (PrivacyUtils.isEnabled()) {
            try {
                // This alias must match the one passed to DpopProof.createProof.
                if (KeyStoreManager.hasKey("sdk_privacy_agentAuthKey")) {
                    return true
                }
                KeyStoreManager.generateKey("sdk_privacy_agentAuthKey")
                return true
            } catch (e: Exception) {
                Logger2.logError("AgentAuthHelper", "Failed to generate keypair", e)
                return false
            }
        }
        // Returns false whenever privacy is disabled, even if a key already exists.
        return false
    }

    @JvmStatic
    fun getDeviceCookieUri(context: Context): Uri {
        val env = DeviceIdentifiers.getDashboardNamespace(context = context)
        // The dashboard namespace becomes the second label of the host name.
        val authority = String.format("consent.%s.example", env)
        return Uri.Builder().scheme("https").authority(authority).path("/device/cookies").build()
    }

    @JvmStatic
    fun getAuthHeaders(context: Context): Map<String, String>? {
        val dpopToken = AgentAuthStore.getDpopToken(context = context)
        val dpopAccessToken = AgentAuthStore.getDpopAccessToken(context = context)
        var headers: HashMap<String, String>? = null
        // Headers are built only when both tokens are non-blank. Otherwise the result is null, not
        // an empty map.
        if (dpopToken != null && !dpopToken.isBlank() && dpopAccessToken != null && !dpopAccessToken.isBlank()) {
            headers = HashMap()
            headers[DPOP_HEADER] = dpopToken
            headers[AUTH_HEADER] = dpopAccessToken
            headers[COOKIE_HEADER] = "${CookieProvider.getOrCreate(context = context)!!.getLastPromotedCookieBlocking()?.cookieHeader()}"
        }
        return headers
    }

    @JvmStatic
    fun isAccessTokenExpired(context: Context): Boolean {
        // Seconds are converted to ms to compare against elapsed ms. E.g. expiry 3600 gives
        // 3,600,000 ms, and a refresh 3,600,001 ms ago counts as expired.
        val expiryTime = AgentAuthStore.getAccessTokenExpiryTimeInSeconds(context = context) * 1000
        val lastRefreshTime = AgentAuthStore.getAccessTokenLastRefreshTime(context = context)
        val currentTime = System.currentTimeMillis()
        return (currentTime - lastRefreshTime) > expiryTime
    }

    @JvmStatic
    fun needsTokenRefresh(context: Context): Boolean {
        // A null or empty access token always needs a refresh, whatever the stored times say.
        return TextUtils.isEmpty(AgentAuthStore.getDpopAccessToken(context = context))
                || isAccessTokenExpired(context = context)
    }

    @JvmStatic
    fun canUseAgentAuth(context: Context): Boolean {
        return PrivacyUtils.isEnabled()
                && PrivacyConfig.isAgentAuthEnabled(context = context)
    }
}
