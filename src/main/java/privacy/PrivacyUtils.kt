/*
 * Static helpers used across the privacy code: device and build checks, a structural JSON
 * comparison, header collection, a Spanish-language check, hashing, and request header assembly.
 * jsonEquals and valuesEqual call each other to compare nested objects and arrays. collectHeaders
 * blocks its calling thread on a ConditionVariable until the account's header callback or an
 * exception releases it.
 */
package privacy

import acookie.CookieProvider
import android.app.UiModeManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.os.ConditionVariable
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

object PrivacyUtils {
    @JvmStatic
    fun isDebuggable(context: Context): Boolean {
        return (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    @JvmStatic
    fun isTvMode(context: Context?): Boolean {
        // The safe cast gives false when the context is null or the service is not a
        // UiModeManager.
        val uiModeManager = context?.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        return uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    @JvmStatic
    fun jsonEquals(obj1: JSONObject, obj2: JSONObject): Boolean {
        val json1 = JSONObject(obj1.toString())
        val json2 = JSONObject(obj2.toString())
        // Equal sizes plus a match for every key of json1 means json2 has no extra keys. Nested
        // objects and arrays are compared by content.
        if (json1.length() != json2.length()) return false
        val keys = json1.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (json1.get(key) == null || !valuesEqual(json1.get(key), json2.opt(key))) {
                return false
            }
        }
        return true
    }

    private fun valuesEqual(v1: Any?, v2: Any?): Boolean {
        // Arrays must match element by element in the same order, so [1,2] and [2,1] are unequal.
        if (v1 is JSONObject && v2 is JSONObject) return jsonEquals(v1, v2)
        if (v1 is JSONArray && v2 is JSONArray) {
            if (v1.length() != v2.length()) return false
            for (i in 0 until v1.length()) {
                if (!valuesEqual(v1.opt(i), v2.opt(i))) return false
            }
            return true
        }
        // All other values, including JSONObject.NULL and mixed types, are compared with equals.
        return v1 == v2
    }

    @JvmStatic
    fun logError(e: Exception) {
        PrivacyUtils.logException("PrivacyUtils", e)
    }

    @JvmStatic
    fun logException(tag: String?, e: Exception) {}

    /**
     * A null account gives null. The ref starts with the account's current headers, so if
     * fetchHeaders throws, those headers are returned. Ref.ObjectRef is a mutable holder the
     * callback can write to.
     */
    fun collectHeaders(account: Account2?): Map<String, String>? {
        if (account != null) {
            val conditionVariable = ConditionVariable()
            val ref = Ref.ObjectRef<Map<String, String>?>()
            ref.element = account.headers
            try {
                account.fetchHeaders { result ->
                    ref.element = result
                    conditionVariable.open()
                }
            } catch (th: Throwable) {
                conditionVariable.open()
            }
            // Waits until the callback has delivered the headers
            conditionVariable.block()
            return ref.element
        }
        return null
    }

    @JvmStatic
    fun isEnabled(): Boolean {
        return true
    }

    @JvmStatic
    fun isDisabled(): Boolean {
        return false
    }

    /**
     * Only the language is compared, so es_ES and es_MX both count as Spanish. An empty default
     * language falls back to English and gives false.
     */
    val isSpanish: Boolean
        get() {
            val language = Locale.getDefault().language
            val deviceLanguage = if (language.isNullOrEmpty()) {
                PrivacyConstants.DEFAULT_LANGUAGE
            } else {
                language
            }
            return deviceLanguage == Locale("es").language
        }

    @JvmStatic
    fun encodeInput(input: String): String {
        return Fnv1aHasher.hash(input)
    }

    @JvmStatic
    fun buildHeaders(request: PrivacyClient): Map<String, String> {
        val headers = HashMap<String, String>()
        headers[PrivacyConstants.DEVICE_VERIFIER] = request.clientId
        headers.putAll(PrivacyManager.collectIdentifiers())
        headers.putAll(DeviceIdentifiers.getIdentifiers(request.context))
        headers.putAll(DeviceIdentifiers.getAppInfoParams(request.context))
        headers[PrivacyConstants.APP_SOURCE] = request.packageName
        headers[PrivacyConstants.A1_COOKIE] = CookieProvider.getOrCreate(request.context).getLastPromotedCookieBlocking().getPrimaryCookie().value
        return headers
    }
}
