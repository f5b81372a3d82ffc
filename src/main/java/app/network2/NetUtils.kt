/*
 * Helpers for optional JSON string fields and for forcing https URLs.
 */
package app.network2

import org.json.JSONObject

object NetUtils {
    /**
     * Returns null when obj is null, the key is absent, or its value is JSON null.
     */
    fun getStringOrNull(obj: JSONObject?, key: String?): String? {
        return obj?.has(key).takeIf { it == true }
            ?.let { obj?.isNull(key).takeIf { it == false }?.let { obj?.getString(key) } }
    }

    fun ensureHttps(url: String?): String? {
        if (url?.isNotEmpty() == true) {
            // Replaces every occurrence, not only the prefix.
            return url.replace("http://", "https://")
        }
        return url
    }
}
