/*
 * Parses a promotion pop-up from JSON into an immutable data class. Text fields fall back to
 * caller-supplied defaults. The enablePages array becomes a map from page name to an optional
 * display frequency in seconds. fromJson hands that array to Page.parsePages, which runs parsePage
 * on each object in it.
 */
package promo.popup

import app.util3.forEachJsonObject
import kotlinx.collections.immutable.ImmutableMap
import kotlinx.collections.immutable.toImmutableMap
import org.json.JSONArray
import org.json.JSONObject

data class PopUp(
    val promotionName: String,
    val title: String,
    val description: String,
    val actionText: String,
    val cancelText: String,
    val action: String,
    val resetKey: String,
    val enablePages: ImmutableMap<String, Long?>,
    val bannerRes: Int?
) {
    data class Page(val pageName: String, val frequencyInSec: Long?) {
        companion object {
            /**
             * Each entry must be an object with exactly one key, and that key is the page name.
             * For example, {"dashboard":{"frequencyInSec":60}} adds "dashboard" to 60, while
             * {"dashboard":{}} adds "dashboard" to null.
             */
            private fun MutableMap<String, Long?>.parsePage(page: JSONObject) {
                val name = page.names()
                // An empty object (names() is null) or one with several keys is skipped.
                if (name?.length() != 1) return // Invalid
                if (name.opt(0) !is String) return
                val pageName = name.opt(0) as String

                val pageData = page.opt(pageName) as? JSONObject

                // Only an Int value is kept, so a fraction, a string or a value too large for Int
                // is stored as null. A repeated page name overwrites the earlier entry.
                put(pageName, (pageData?.opt("frequencyInSec") as? Int)?.toLong())
            }
            fun parsePages(array: JSONArray): ImmutableMap<String, Long?> = mutableMapOf<String, Long?>().apply {
                array.forEachJsonObject { parsePage(it) }
            }.toImmutableMap()
        }
    }

    companion object {
        fun fromJson(jsonObject: JSONObject, promotionName: String, defaultTitle: String, defaultDescription: String, defaultActionText: String, defaultCancelText: String, bannerRes: Int?): PopUp = PopUp(
            promotionName,
            title = jsonObject.optString("title", defaultTitle),
            description = jsonObject.optString("description", defaultDescription),
            actionText = jsonObject.optString("actionText", defaultActionText),
            cancelText = jsonObject.optString("cancelText", defaultCancelText),
            action = jsonObject.optString("action"),
            resetKey = jsonObject.optString("resetKey"),
            enablePages = Page.parsePages(
                try {
                    // A missing or non-array enablePages throws here and is replaced by an empty
                    // array, so the pop-up is enabled on no page.
                    jsonObject.getJSONArray("enablePages")
                } catch (exception: Exception) {
                    JSONArray()
                }
            ),
            bannerRes = bannerRes
        )
    }
}
