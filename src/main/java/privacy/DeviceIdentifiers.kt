/*
 * Collects device and app identifiers for privacy requests: the Google advertising ID, the Android
 * ID, the Amazon advertising ID on Amazon devices, app and SDK info, a language-country tag and a
 * namespace string. Each lookup that can fail catches the throwable, reports it through
 * PrivacyLogger under its own event name, and returns null or an empty string. getIdentifiers
 * combines the three ID lookups and leaves out any key whose value is missing.
 * AdvertisingIdClient.getAdvertisingIdInfo blocks and must not run on the main thread, so getGpaid
 * and getIdentifiers belong on a background thread. All members live in the companion.
 */
package privacy

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException

import java.util.Locale

class DeviceIdentifiers {
    /**
     * Throwing here blocks instantiation, so the class is used only through its companion.
     */
    init {
        throw UnsupportedOperationException()
    }

    companion object {
        fun getAndroidId(context: Context): String? {
            // Nothing is caught here, so exceptions reach the caller; getAndroidIdSafely is the
            // wrapper that catches and logs them.
            return Settings.Secure.getString(context.contentResolver, "android_id")
        }

        fun getAmazonAdvertisingId(context: Context): String? {
            // The manufacturer match ignores case, and any other device returns null without
            // reading settings.
            if (Build.MANUFACTURER.equals("Amazon", true)) {
                if (context.contentResolver != null) {
                    return try {
                        // Returns null when the setting is absent, which getIdentifiers treats the
                        // same as a failure.
                        Settings.Secure.getString(context.contentResolver, "advertising_id")
                    } catch (th: Throwable) {
                        // The error is reported and swallowed, so callers only ever see null.
                        PrivacyLogger.newEventBuilder().putErrorMessage(th.toString()).send(
                            context,
                            "privacy_amzfaid_error"
                        )
                        null
                    }
                } else {
                    return null
                }
            } else {
                return null
            }
        }

        fun getAndroidIdSafely(context: Context): String? {
            return try {
                getAndroidId(context)
            } catch (th: Throwable) {
                PrivacyLogger.newEventBuilder().putErrorMessage(th.toString()).send(
                    context,
                    "privacy_andid_error"
                )
                null
            }
        }

        /**
         * Returns the manifest versionName, or "" when it is null or the package lookup throws.
         */
        fun getAppVersion(context: Context): String {
            return try {
                val packageName = context.packageName
                val packageInfo: PackageInfo =
                    context.packageManager.getPackageInfo(packageName, 0)
                packageInfo.versionName.orEmpty()
            } catch (e: Exception) {
                // Unlike the other reports, this one is sent without a Context through sendError.
                PrivacyLogger.newEventBuilder().putErrorMessage(e.localizedMessage)
                    .sendError("privacy_get_app_name_error")
                ""
            }
        }

        /**
         * Builds a new map on every call, so callers can add to it without affecting other
         * callers.
         */
        fun getAppInfoParams(context: Context): MutableMap<String, String> {
            val hashMap = java.util.HashMap<String, String>()
            hashMap.put(PrivacyConstants.SOURCE, PrivacyConstants.SDK_NAME)
            hashMap.put(PrivacyConstants.SOURCE_VERSION, PrivacyConstants.SDK_VERSION)
            hashMap.put(PrivacyConstants.APP_SOURCE, context.packageName)
            hashMap.put(PrivacyConstants.APP_SOURCE_VERSION, getAppVersion(context))
            return hashMap
        }

        fun getIdentifiers(
            context: Context
        ): MutableMap<String, String> {
            // Keys are added only for non-null values, so the map is empty when all three lookups
            // fail.
            val hashMap = java.util.HashMap<String, String>()
            val gpaid: String? = getGpaid(context)
            if (null != gpaid) {
                hashMap.put("gpaid", gpaid)
            }
            val androidIdSafely: String? = getAndroidIdSafely(context)
            if (null != androidIdSafely) {
                hashMap.put("andid", androidIdSafely)
            }
            val amazonAdvertisingId: String? = getAmazonAdvertisingId(context)
            if (null != amazonAdvertisingId) {
                hashMap.put("amzfaid", amazonAdvertisingId)
            }
            return hashMap
        }

        /**
         * Fetches the GoogleApiAvailability singleton on each access instead of caching it.
         */
        val googleInstance: GoogleApiAvailability
            get() {
                return GoogleApiAvailability.getInstance()
            }

        fun getGpaid(context: Context): String? {
            try {
                // 0 is ConnectionResult.SUCCESS; for any other status the method skips the lookup
                // and returns null without reporting.
                if (googleInstance.isGooglePlayServicesAvailable(context) == 0) {
                    val info: AdvertisingIdClient.Info? = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    // An empty ID is treated as missing.
                    if (info != null && !TextUtils.isEmpty(info.id)) {
                        return info.id
                    }
                }
            } catch (e: GooglePlayServicesNotAvailableException) {
                Logger2.logError("Identifiers", "Error while getting gpaid", e)
                PrivacyLogger.newEventBuilder().putErrorMessage(e.toString()).putErrorCode(
                    e.errorCode
                ).send(context, "privacy_gpaid_error")
            } catch (e: GooglePlayServicesRepairableException) {
                Logger2.logError("Identifiers", "Error while getting gpaid", e)
                PrivacyLogger.newEventBuilder().putErrorMessage(e.toString()).putErrorCode(
                    e.connectionStatusCode
                ).send(context, "privacy_gpaid_error")
            } catch (th: Throwable) {
                Logger2.logError("Identifiers", "Error while getting gpaid", th)
                PrivacyLogger.newEventBuilder().putErrorMessage(th.toString()).send(
                    context,
                    "privacy_gpaid_error"
                )
            }
            // Reached by every failure path and by a null or empty ID.
            return null
        }

        /**
         * Joins language and country with a hyphen and substitutes defaults for empty parts. For
         * example, en_US gives "en-US", and a language-only locale "fr" gives "fr-" plus
         * DEFAULT_COUNTRY. The result is never null even though the return type allows it.
         */
        fun getLocale(): String? {
            val locale: Locale = Locale.getDefault()
            val language: String? = locale.language
            val languagePart: String?
            if (TextUtils.isEmpty(language)) {
                languagePart = PrivacyConstants.DEFAULT_LANGUAGE
            } else {
                languagePart = language
            }
            val country: String? = locale.country
            val countryPart: String?
            if (TextUtils.isEmpty(country)) {
                countryPart = PrivacyConstants.DEFAULT_COUNTRY
            } else {
                countryPart = country
            }

            val builder = StringBuilder()
            builder.append(languagePart).append("-").append(countryPart)
            return builder.toString()
        }

        fun getDashboardNamespace(context: Context): String {
            return context.resources.getString(R.string.privacy_dashboard_namespace)
        }
    }
}
