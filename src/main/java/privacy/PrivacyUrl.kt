/*
 * Builds the url of each kind of privacy page, from a fixed legal-site path or a link the server
 * supplies. Most factories go through build, which adds the response's session id when it is
 * non-empty, then the login hint, brand and jurisdiction when they are set, and always the device
 * locale. fromPrivacyLink instead adds only the parameters the link item asks for. The WA health
 * and partner-choices pages carry no session.
 */
package privacy

import android.net.Uri
import org.json.JSONObject

/**
 * The page a privacy link request resolved to, and the device session it was opened with. A link
 * whose eligibility was the only question has no uri.
 */
class PrivacyUrl private constructor(val uri: Uri?, val sessionId: String?) {

    companion object {
        private const val LEGAL_HOST = "https://legal.example"
        private const val SESSION_ID = "sessionId"

        /**
         * A missing or empty server link falls back to the fixed do-not-sell page; the dashboard
         * below works the same way.
         */
        fun fromDoNotSell(response: JSONObject, legalLinks: PrivacyResponse?, request: PrivacyClient): PrivacyUrl =
            build(legalLinks?.getManageSellInfoLink().orDefault("$LEGAL_HOST/privacy/do-not-sell"), response, request)

        fun fromDashboard(response: JSONObject, legalLinks: PrivacyResponse?, request: PrivacyClient): PrivacyUrl =
            build(legalLinks?.getDashboardLink().orDefault("$LEGAL_HOST/privacy/dashboard"), response, request)

        fun fromResponse(response: JSONObject, request: PrivacyClient): PrivacyUrl =
            build("$LEGAL_HOST/privacy/ca-notice", response, request)

        fun fromEecc(response: JSONObject, request: PrivacyClient): PrivacyUrl =
            build("$LEGAL_HOST/consent/eecc", response, request)

        fun fromWaHealth(): PrivacyUrl = PrivacyUrl(Uri.parse("$LEGAL_HOST/privacy/wa-health"), null)

        fun fromPartnerChoices(): PrivacyUrl = PrivacyUrl(Uri.parse("$LEGAL_HOST/privacy/partner-choices"), null)

        fun fromPrivacyChoices(response: JSONObject, request: PrivacyClient, jurisdiction: String?): PrivacyUrl =
            build("$LEGAL_HOST/privacy/choices", response, request, jurisdiction)

        fun fromMailConsents(response: JSONObject, request: PrivacyClient): PrivacyUrl =
            build("$LEGAL_HOST/consent/mail", response, request)

        fun fromPce(response: JSONObject, request: PrivacyClient): PrivacyUrl =
            build("$LEGAL_HOST/consent/partners", response, request)

        /**
         * The link's own url; the device session and the device verifier are added only when the
         * link asks for them.
         */
        fun fromPrivacyLink(request: PrivacyClient, link: PrivacyConfig2.PrivacyLinkItem, response: JSONObject?): PrivacyUrl {
            // optString gives an empty string for a missing key, so an empty value counts as no
            // session.
            val sessionId = response?.optString(SESSION_ID)?.takeIf { it.isNotEmpty() }
            val builder = Uri.parse(link.url).buildUpon()
            // A link that asks for a session gets none when the response is null or has no session
            // id.
            if (link.requiresDeviceSession && sessionId != null) {
                builder.appendQueryParameter(SESSION_ID, sessionId)
            }
            if (link.requiresDeviceVerifier) {
                builder.appendQueryParameter(PrivacyConstants.DEVICE_VERIFIER, request.clientId)
            }
            // The session id is returned even when it was not put in the url.
            return PrivacyUrl(builder.build(), sessionId)
        }

        fun empty(): PrivacyUrl = PrivacyUrl(null, null)

        /**
         * Null and empty are treated alike, so an empty server link never replaces the default.
         */
        private fun String?.orDefault(default: String): String = if (isNullOrEmpty()) default else this

        /**
         * Example: with session "abc", no login hint, a brand and no jurisdiction, the url gains
         * sessionId=abc, then the brand, then locale, in that order.
         */
        private fun build(link: String, response: JSONObject, request: PrivacyClient, jurisdiction: String? = null): PrivacyUrl {
            val sessionId = response.optString(SESSION_ID).takeIf { it.isNotEmpty() }
            val builder = Uri.parse(link).buildUpon()
            sessionId?.let { builder.appendQueryParameter(SESSION_ID, it) }
            request.loginHint?.let { builder.appendQueryParameter("login_hint", it) }
            request.brand?.let { builder.appendQueryParameter(PrivacyConstants.BRAND, it) }
            jurisdiction?.let { builder.appendQueryParameter("jurisdiction", it) }
            builder.appendQueryParameter("locale", DeviceIdentifiers.getLocale())
            return PrivacyUrl(builder.build(), sessionId)
        }
    }
}
