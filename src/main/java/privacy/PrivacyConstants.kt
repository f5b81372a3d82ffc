/*
 * Shared key names and fixed values, held in an interface's companion object so callers use them
 * as PrivacyConstants.NAME. BRAND and DEVICE_LOCALE are read by PrivacyConfig2.parse.
 * DEVICE_LOCALE also keys the locale added to logged events. DEVICE_VERIFIER, APP_SOURCE and
 * A1_COOKIE key request headers in PrivacyUtils.buildHeaders.
 */
package privacy

import java.util.Locale

interface PrivacyConstants {
    companion object {
        const val SOURCE = "src"
        const val SOURCE_VERSION = "srcv"
        const val APP_SOURCE = "appsrc"
        const val APP_SOURCE_VERSION = "appsrcv"
        const val DEVICE_VERIFIER = "device_verifier"
        const val SDK_NAME = "androidprivacysdk"
        const val SDK_VERSION = "4.8.1"
        const val DEVICE_IDENTIFIERS = "deviceIdentifiers"
        const val GUC = "guc"
        const val A1_COOKIE = "a1Cookie"
        const val A3_COOKIE = "a3Cookie"
        const val PCE_COOKIE = "pceCookie"
        const val DEVICE_LOCALE = "deviceLocale"
        const val SIGN_IN_URL = "signInUrl"
        const val TYPE = "type"
        const val ID_KEY = "id"
        const val NAMESPACE = "namespace"

        /**
         * These two are plain vals, not const, because they are read from Locale at class
         * initialization. DEFAULT_LANGUAGE is the fallback in PrivacyUtils.isSpanish.
         */
        val DEFAULT_COUNTRY: String = Locale.US.country
        val DEFAULT_LANGUAGE: String = Locale.ENGLISH.language

        const val BRAND = "brand"
        const val IS_TV_APP = "isTvAPP"
    }
}
