/*
 * Builds a privacy-link configuration from JSON and looks up its dashboard link. parse reads the
 * brand and the device locale and hands the "links" array to parseLinks. An entry is kept only
 * when its key, label and url are non-blank, are not the text "null", and the lowercased url
 * passes URLUtil.isValidUrl. Every entry that is a JSON object but fails these checks, or throws
 * while being read, is reported as a privacy_links_parse_failure event, with a JSON description
 * that names the failing field. findDashboardLink then returns the first link keyed "dashboard",
 * in any case, subject to a locale check.
 */
package privacy

import android.content.Context
import android.webkit.URLUtil
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * The constructor is private, so instances come only from parse.
 */
class PrivacyConfig2 private constructor(
    val brand: String,
    val locale: String,
    val links: List<PrivacyLinkItem>
) {
    fun findDashboardLink(skipLocaleCheck: Boolean?): PrivacyLinkItem? {
        if (links.isEmpty()) {
            return null
        }
        
        // find stops at the first match, so any later "dashboard" entries are never returned.
        val dashboardItem = links.find { it.key.equals("dashboard", true) } ?: return null
        // The locale comparison is skipped only when skipLocaleCheck is exactly true. Null or false
        // runs it. When it runs, a config locale that differs from the device locale yields null.
        val matchesLocale = skipLocaleCheck == true || locale.equals(
            DeviceIdentifiers.getLocale(), ignoreCase = true
        )
        
        return dashboardItem.takeIf { matchesLocale }
    }

    /**
     * parse fills iconUrl with optString, so a missing icon gives an empty string rather than
     * null.
     */
    data class PrivacyLinkItem(
        val key: String,
        val label: String,
        val url: String,
        val iconUrl: String?,
        val requiresDeviceSession: Boolean = false,
        val requiresDeviceVerifier: Boolean = false
    )

    companion object PrivacyLinksParser {
        /**
         * Builds the error text by putting values into a JSON template and parsing the result.
         * When isMissing is true the value is fixed text; otherwise it is the field's current
         * value. Example: key "url" whose value is "not a url" gives
         * {"error":{"key":"url","value":"not a url"},"privacy_link":{...the entry...}}.
         */
        private fun buildErrorJson(key: String, isMissing: Boolean = false, json: JSONObject): String {
            return JSONObject(
                """
                {
                  "error": {
                    "key": "$key",
                    "value": "${if (isMissing) "not present in JSON" else json[key]}"
                  },
                  "privacy_link": $json
                }
                """.trimIndent()
            ).toString().trim()
        }

        /**
         * A null json gives null. Missing brand or deviceLocale fields give empty strings, and a
         * missing "links" array gives an empty list, so a config is still returned.
         */
        fun parse(context: Context, json: JSONObject?): PrivacyConfig2? {
            json?.let {
                val brand = it.optString(PrivacyConstants.BRAND)
                val deviceLocale = it.optString(PrivacyConstants.DEVICE_LOCALE)
                val linksArray = it.optJSONArray("links")
                val links = parseLinks(context, linksArray)
                return PrivacyConfig2(brand, deviceLocale, links)
            }
            return null
        }

        /**
         * Array elements that are not JSON objects are skipped without logging. The result is a
         * read-only copy of the collected links.
         */
        private fun parseLinks(context: Context, jsonArray: JSONArray?): List<PrivacyLinkItem> {
            if (jsonArray == null) {
                return emptyList()
            }
            
            val links = mutableListOf<PrivacyLinkItem>()
            
            for (i in 0 until jsonArray.length()) {
                val linkJson = jsonArray.optJSONObject(i) ?: continue
                // Tracks the field being read so a failure can name it
                var key = "key"
                // getString throws when a field is absent. The key variable then holds the name of
                // the field being read, so the catch block reports that field with isMissing set
                // to true.
                try {
                    val keyValue = linkJson.getString("key")
                    key = "label"
                    val labelValue = linkJson.getString("label")
                    key = "url"
                    val urlValue = linkJson.getString("url")
                    
                    // Each field must be non-blank and must not be the text null in any case. The
                    // nesting decides which field is named in the failure event.
                    if (!keyValue.isNullOrBlank() && !keyValue.equals("null", true)) {
                        if (!labelValue.isNullOrBlank() && !labelValue.equals("null", true)) {
                            if (!urlValue.isNullOrBlank() && !urlValue.equals("null", true)) {
                                val lowerUrl = urlValue.lowercase(Locale.ROOT)
                                if (URLUtil.isValidUrl(lowerUrl)) {
                                    links.add(
                                        PrivacyLinkItem(
                                            key = keyValue,
                                            label = labelValue,
                                            url = urlValue,
                                            iconUrl = linkJson.optString("iconUrl"),
                                            requiresDeviceSession = linkJson.optBoolean(
                                                "requireDeviceSessionId"
                                            ),
                                            requiresDeviceVerifier = linkJson.optBoolean(
                                                "requireDeviceVerifier"
                                            )
                                        )
                                    )
                                    // Skips the url-failure report below, which is reached only
                                    // when the url is blank, equals "null", or is not a valid URL.
                                    continue
                                }
                            }
                            
                            // The url failure event also carries the raw url under "uri".
                            PrivacyLogger.newEventBuilder()
                                .putUri(urlValue ?: "")
                                .putErrorMessage(buildErrorJson("url", false, linkJson))
                                .send(context, "privacy_links_parse_failure")
                        } else {
                            PrivacyLogger.newEventBuilder()
                                .putErrorMessage(buildErrorJson("label", false, linkJson))
                                .send(context, "privacy_links_parse_failure")
                        }
                    } else {
                        PrivacyLogger.newEventBuilder()
                            .putErrorMessage(buildErrorJson("key", false, linkJson))
                            .send(context, "privacy_links_parse_failure")
                    }
                } catch (e: Exception) {
                    // The catch covers any exception in the try block, not only missing fields,
                    // and reports whatever field key held when the exception was thrown.
                    PrivacyLogger.newEventBuilder()
                        .putErrorMessage(buildErrorJson(key, true, linkJson))
                        .send(context, "privacy_links_parse_failure")
                }
            }
            
            return links.toList()
        }
    }
}
