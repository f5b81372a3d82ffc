/*
 * Appends query parameters describing the app, SDK, locale, device and notification state to
 * request URIs. It either appends them to a wrapped Uri.Builder or adds them to a caller's map and
 * encodes that map. LocaleInfo turns the default Locale into a region code and a request locale
 * tag, and both paths send these as intl and language. The instance methods all append to the same
 * builder field, so each call adds another copy of the parameters instead of replacing them.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.preference.PreferenceManager
import android.util.TypedValue
import androidx.core.app.NotificationManagerCompat
import resid2.StringIds
import resid2.ThemeAttrIds
import java.util.Locale

internal class ApiUriBuilder(private var builder: Uri.Builder) {

    /**
     * Only fromLocale constructs this, and it passes the region code as language and the request
     * locale tag as country. So lowerLanguage yields the lowercased region, and country yields a
     * tag such as en-US.
     */
    class LocaleInfo private constructor(private val language: String, val country: String) {

        val lowerLanguage: String
            get() = language.lowercase(Locale.ROOT)

        companion object {
            // Region codes sent in place of the country for some language-country pairs.
            private val regionOverrides = mapOf(
                    "ar-JO" to "xa",
                    "en-GB" to "uk",
                    "en-JO" to "xe",
                    "es-US" to "e1",
                    "fr-CA" to "cf",
                    "ko-KR" to "us",
                    "pt-PT" to "xp",
                    "zh-CN" to "us"

            )

            // Maps the legacy codes that java.util.Locale can report for Indonesian, Hebrew and
            // Yiddish to their current codes; other languages pass through unchanged.
            fun normalizeLanguage(language: String): String = when (language) {
                "in" -> "id"
                "iw" -> "he"
                "ji" -> "yi"
                else -> language
            }

            fun toScriptLocale(locale: String): String = when (locale) {
                // Adds the script subtag for Chinese locales
                "zh-CN" -> "zh-Hans-CN"
                "zh-TW" -> "zh-Hant-TW"
                "zh-HK" -> "zh-Hant-HK"
                else -> locale
            }

            // A null locale gives region us and tag en-US. Otherwise a blank language falls back
            // to en and a blank country to us, so Locale("fr") gives fr-US. For Locale("en", "GB")
            // the tag is en-GB and the override turns the region into uk. zh-CN gives tag
            // zh-Hans-CN with region us, and any ar locale ends with region xa.
            internal fun fromLocale(locale: Locale?): LocaleInfo {
                var region = "us"
                val requestLocale: String
                if (locale == null) {
                    requestLocale = "en-US"
                } else {
                    val language = normalizeLanguage(if (!locale.language.isBlank()) {
                        locale.language
                    } else {
                        "en"
                    })
                    if (!locale.country.isBlank()) {
                        region = locale.country
                    }
                    val fullLanguage = "${language.lowercase(Locale.ROOT)}-${region.uppercase(Locale.ROOT)}"

                    requestLocale = toScriptLocale(fullLanguage)

                    regionOverrides[fullLanguage]?.let {
                        region = it
                    }

                    //override region and disregard country for Arabic
                    if ("ar".equals(language, ignoreCase = true)) {
                        region = "xa"
                    }
                }
                return LocaleInfo(region, requestLocale)
            }
        }
    }

    companion object {
        /**
         * Returns the installed versionName, or an empty string when the package lookup throws, in
         * which case appsrcv is sent empty.
         */
        fun getAppVersion(context: Context): String {
            return try {
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                pInfo.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                PhoenixUtils.Logger2.debug("BaseUri", "getAppVersion(): Package name not found")
                ""
            } catch (e: Exception) {
                PhoenixUtils.Logger2.logError("BaseUri", "getAppVersion(): Exception while getting package info", e)
                ""
            }
        }

        /**
         * idpAuthority must be a format pattern with a slot for the domain, which is read from app
         * metadata or a resource. A blank domain yields an empty string, and Locale.US keeps the
         * formatting independent of the device locale.
         */
        internal fun formatIdpUrl(context: Context, idpAuthority: String): String {
            val domain: String =
                    PhoenixUtils.AppMetadata.getMetaDataOrResource(context, "phoenix_oath_idp_top_level_domain", PhoenixUtils.AppMetadata.domainResId)

            return if (!domain.isBlank()) {
                String.format(Locale.US, idpAuthority, domain)
            } else {
                ""
            }
        }

        @JvmStatic
        fun buildQueryString(context: Context, params: MutableMap<String, String>) : String{
            addCommonParams(context, params)
            return encodeParams(params)
        }

        @JvmStatic
        fun addCommonParams(context: Context, params: MutableMap<String, String>) {
            val locale = LocaleInfo.fromLocale(Locale.getDefault())
            params["appid"] = context.packageName
            params["appsrcv"] = getAppVersion(context)
            params["src"] = "androidphnx"
            params["srcv"] = "8.40.0"
            params["intl"] = locale.lowerLanguage
            params["language"] = locale.country
        }

        @JvmStatic
        fun encodeParams(params: Map<String, String>): String {
            val builder = Uri.Builder()
            params.forEach { (k, v) -> builder.appendQueryParameter(k, v) }
            return builder.build().encodedQuery ?: ""
        }
    }

    /**
     * applyBaseParams appends to the held builder and returns it, so this assignment keeps the
     * same object. Calling this twice on one instance sends every parameter twice.
     */
    fun buildBaseUri(context: Context): Uri.Builder {
        builder = applyBaseParams(context)
        return builder
    }

    fun buildThemedUri(context: Context): Uri.Builder {
        builder = applyBaseParams(context)
        builder.appendQueryParameter(".asdk_embedded", "1")
        val typedValue = TypedValue()
        context.theme.resolveAttribute(AttrIds.themeName, typedValue, true)
        val theme = typedValue.string?.toString()
        // A theme name such as device_dark loses its 7-character device_ prefix and is sent as
        // dark; other names are sent unchanged.
        if (theme == null || !theme.startsWith("device_")) {
            builder.appendQueryParameter("theme", theme)
        } else {
            builder.appendQueryParameter("theme", theme.substring(7))
        }
        return builder
    }

    fun applyBaseParams(context: Context): Uri.Builder {
        // If the resource lookup fails, the failure is logged and this text itself becomes the
        // preference key.
        var bucketKey = "Bucket key not found"
        try {
            bucketKey = context.getString(StringIds.titleRes)
        } catch (e: IndexOutOfBoundsException) {
            Telemetry.getInstance().logMessage("phnx_resource_not_found", "KEY_DEBUG_BUCKET_OVERRIDE not found with id: ${StringIds.titleRes}")
        } catch (e: Resources.NotFoundException) {
            Telemetry.getInstance().logMessage("phnx_resource_not_found", "KEY_DEBUG_BUCKET_OVERRIDE not found with id: ${StringIds.titleRes}")
        }
        // Send the .bucket override if one is stored in the default preferences.
        val bucketOverride = PreferenceManager.getDefaultSharedPreferences(context).getString(bucketKey, "")
        bucketOverride?.let {
            if (!bucketOverride.isBlank()) {
                builder.appendQueryParameter(".bucket", it)
            }
        }

        // Sends the same keys as addCommonParams, plus a Base64 device token built from the
        // application context and push as 1 or 0 depending on whether notifications are enabled.
        builder.appendQueryParameter("appid", context.packageName)
                .appendQueryParameter("appsrcv", getAppVersion(context))
                .appendQueryParameter("src", "androidphnx")
                .appendQueryParameter("srcv", "8.40.0")
                .appendQueryParameter("intl", LocaleInfo.fromLocale(Locale.getDefault()).lowerLanguage)
                .appendQueryParameter("language", LocaleInfo.fromLocale(Locale.getDefault()).country)
                .appendQueryParameter("sdk-device-id",
                        PhoenixUtils.encodeBase64(DeviceFingerprintBuilder.buildToken(context.applicationContext)))
                .appendQueryParameter("push", (if (NotificationManagerCompat.from(context).areNotificationsEnabled()) 1 else 0).toString())

        return builder
    }
}
