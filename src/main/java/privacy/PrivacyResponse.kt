/*
 * Parses the "links" object inside a privacy server response's "response" object into text fields.
 * parse returns null when the input is null or when "response" has no "links" key. Otherwise it
 * copies "utos" and "privacy" and, when present, the link and description pairs under
 * "privacyDashboard" and "manageSellInfo". Fields are written only by parse.
 */
package privacy

import org.json.JSONException
import org.json.JSONObject

/**
 * Privacy links parsed from a privacy server response.
 *
 */
class PrivacyResponse {

    private var utos: String? = null
    private var privacyText: String? = null
    private var manageSellInfoDescription: String? = null
    private var manageSellInfoLink: String? = null
    private var dashboardDescription: String? = null
    private var dashboardLink: String? = null

    companion object {

        /**
         * JSON key names read by parse.
         */
        private val keyLink: String = "link"
        private val keyLinks: String = "links"
        private val keyDescription: String = "description"
        private val keyManageSellInfo: String = "manageSellInfo"
        private val keyPrivacy: String = "privacy"
        private val keyPrivacyDashboard: String = "privacyDashboard"
        private val keyResponse: String = "response"
        private val keyUtos: String = "utos"

        /**
         * Parse a [PrivacyResponse] from a [JSONObject]
         *
         * @param response the response [JSONObject]
         * @return the parsed [PrivacyResponse], or null when the response has no links
         */
        @Throws(JSONException::class)
        fun parse(response: JSONObject?): PrivacyResponse? {
            if (response == null) {
                return null
            }

            // Throws JSONException when "response" is missing or not an object, whereas a missing
            // "links" key returns null.
            val resp: JSONObject = response.getJSONObject(keyResponse)
            if (!resp.has(keyLinks)) {
                return null
            } else {

                val responseJson: JSONObject = resp
                val privacyResponse = PrivacyResponse()

                // Throws JSONException when "links" exists but is not an object.
                val links: JSONObject = responseJson.getJSONObject(keyLinks)
                val privacyDashboard: JSONObject? = links.optJSONObject(keyPrivacyDashboard)
                val manageSellInfo: JSONObject? = links.optJSONObject(keyManageSellInfo)
                // optString returns "" for a missing key, so utos and privacyText are never null
                // after a successful parse.
                val utos: String = links.optString(keyUtos)
                val privacyText: String = links.optString(keyPrivacy)

                privacyResponse.utos = utos
                privacyResponse.privacyText = privacyText

                // When the object is absent, both fields stay null; when it is present, missing
                // keys become "". For example, {"privacyDashboard":{"link":"x"}} gives link "x",
                // description "", and null manage-sell-info fields.
                if (privacyDashboard != null) {
                    privacyResponse.dashboardLink = privacyDashboard.optString(keyLink)

                    privacyResponse.dashboardDescription = privacyDashboard.optString(keyDescription)
                }

                if (manageSellInfo != null) {
                    privacyResponse.manageSellInfoLink = manageSellInfo.optString(keyLink)

                    privacyResponse.manageSellInfoDescription = manageSellInfo.optString(keyDescription)
                }

                return privacyResponse
            }
        }
    }

    fun getManageSellInfoDescription(): String? {
        return manageSellInfoDescription
    }

    fun getManageSellInfoLink(): String? {
        return manageSellInfoLink
    }

    fun getDashboardDescription(): String? {
        return dashboardDescription
    }

    fun getDashboardLink(): String? {
        return dashboardLink
    }
}
