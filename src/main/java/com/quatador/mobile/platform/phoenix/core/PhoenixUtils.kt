package com.quatador.mobile.platform.phoenix.core

import acookie.CookieProvider
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import cookies.ConfigDatabaseFactory
import resid2.StringIds
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.security.MessageDigest

/**
 * Shared helpers grouped as stateless objects; every member here reads its inputs fresh on each
 * call.
 */
object PhoenixUtils {

    /**
     * Logger whose calls do nothing.
     */
    internal object Logger2 {

        @JvmStatic
        fun verbose(tag: String, message: String) {
        }

        @JvmStatic
        fun debug(tag: String, message: String) {
        }

        @JvmStatic
        fun info(tag: String, message: String) {
        }

        @JvmStatic
        fun warn(tag: String, message: String) {
        }

        @JvmStatic
        fun logError(tag: String, message: String, t: Throwable?) {
        }
    }

    internal object ClassUtils {
        @JvmStatic
        fun isClassAvailable(className: String): Boolean {
            // Class.forName also initializes the class; only ClassNotFoundException maps to false,
            // other linkage errors propagate.
            return try {
                Class.forName(className)
                true
            } catch (cnfe: ClassNotFoundException) {
                false
            }
        }

        @JvmStatic
        fun isAccountKeyActivityAvailable(): Boolean {
            return isClassAvailable("com.quatador.mobile.platform.phoenix.core.AccountKeyActivity")
        }
    }

    internal object HashUtils {

        /**
         * Returns null instead of throwing when the algorithm or charset name is unknown.
         */
        fun digest(text: String, algorithm: String, charSet: String): ByteArray? {
            return try {
                val alg = MessageDigest.getInstance(algorithm)
                alg.update(text.toByteArray(charset = Charset.forName(charSet)))
                alg.digest()
            } catch (ignore: Exception) {
                null
            }
        }

        fun sha1Hex(text: String): String {
            // If hashing fails the input comes back unchanged, so callers cannot assume a
            // 40-character hex result.
            return digest(text, "SHA-1", "UTF-8")?.let { HexUtils.toHex(it) } ?: text
        }

        fun sha256Hex(text: String): String {
            return digest(text, "SHA-256", "UTF-8")?.let { HexUtils.toHex(it) } ?: text
        }

        /**
         * Simple non-cryptographic hash function.
         */
        fun fnvHash(text: String): String {
            // Each step xors the character and then multiplies, and the order must stay as is.
            // Overflow wraps silently. An empty text returns the starting value,
            // "cbf29ce484222325".
            var hash = -3750763034362895579L
            for (char in text) {
                // Hashes UTF-16 char codes, not UTF-8 bytes, so non-ASCII text hashes differently
                // from a byte-based FNV.
                hash = hash xor char.code.toLong()
                hash *= 1099511628211L
            }
            // Negative longs print as two's-complement hex, so the result is always 16 digits.
            return "%016x".format(hash)
        }
    }

    @JvmStatic
    fun parseQueryParameters(deeplinkUri: Uri): HashMap<String, String> {
        val uriParameters = HashMap<String, String>()
        // A repeated key keeps only its first decoded value, because getQueryParameter returns the
        // first match.
        deeplinkUri.queryParameterNames.forEach { key ->
            deeplinkUri.getQueryParameter(key)?.let {
                uriParameters[key] = it
            }
        }
        return uriParameters
    }

    internal object UriUtils {

        /**
         * Returns a [Uri.Builder] with the given query parameter replaced or appended.
         */
        @JvmStatic
        fun replaceQueryParameter(uri: Uri, key: String, value: String): Uri.Builder {
            // Rebuilds the query in its original order. "?a=1&b=2" with b=9 gives "?a=1&b=9". With
            // c=3 it gives "?a=1&b=2&c=3".
            return uri.buildUpon().clearQuery().apply {
                uri.queryParameterNames.forEach {
                    if (key == it) {
                        appendQueryParameter(key, value)
                    } else {
                        // A repeated name appears once in queryParameterNames, so extra values of
                        // that name are dropped.
                        appendQueryParameter(it, uri.getQueryParameter(it))
                    }
                }
                if (!uri.queryParameterNames.contains(key)) {
                    appendQueryParameter(key, value)
                }
            }
        }
    }

    internal object AppMetadata {
        @JvmField
        val domainResId = StringIds.hintRes

        /**
         * Reads the metadata for the app.
         *
         * @param context The application or activity context.
         * @return the MetaData bundle of the application.
         */
        @JvmStatic
        fun getMetaData(context: Context): Bundle? {
            // Null when there is no package manager or the package is not found; metaData is also
            // null when the manifest declares none.
            return try {
                context.packageManager?.let { pm ->
                    pm.getApplicationInfo(
                        context.packageName,
                        PackageManager.GET_META_DATA
                    ).metaData
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Telemetry.getInstance().logMessage("phnx_get_app_info_failure", e.message)
                null
            }
        }

        /**
         * Reads a value from the app metadata, falling back to the given string resource.
         *
         * @param context The application or activity context.
         * @param metaKey The key to use for getting the value from the metadata.
         * @param resId The id of the string resource used as fallback.
         * @return The actual string stored.
         */
        @JvmStatic
        fun getMetaDataOrResource(context: Context, metaKey: String, resId: Int): String {
            val metadata = getMetaData(context)
            // A blank metadata value counts as absent, so the string resource is used instead.
            return if (metadata?.getString(metaKey).isNullOrBlank()) {
                try {
                    context.getString(resId)
                } catch (e: IndexOutOfBoundsException) {
                    Telemetry.getInstance()
                        .logMessage("phnx_resource_not_found", "oath_idp_top_level_domain not found with id: $domainResId")
                    ""
                } catch (e: Resources.NotFoundException) {
                    Telemetry.getInstance().logMessage("phnx_resource_not_found", "oath_idp_top_level_domain not found with id: $domainResId")
                    ""
                }
            } else {
                metadata?.getString(metaKey) ?: ""
            }
        }
    }

    @JvmStatic
    fun isYahooDomain(context: Context) = ("yahoo.com" == AppMetadata.getMetaDataOrResource(
        context,
        "phoenix_oath_idp_top_level_domain",
        StringIds.hintRes
    ))

    internal object HexUtils {

        /**
         * Converts a byte array into a lowercase hex string.
         */
        fun toHex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

        /**
         * Converts a hex string into a byte array.
         *
         * If the [hexString] length is not even an extra "0" is added at the start.
         */
        fun fromHex(hexString: String): ByteArray {
            // An odd length is padded on the left, so "abc" becomes "0abc", giving bytes 0x0a and
            // 0xbc. A non-hex character throws NumberFormatException.
            val k =
                if (hexString.length % 2 != 0) "0".plus(hexString) else hexString
            return ByteArray(k.length / 2) { i ->
                val j = i * 2
                // Values 128 to 255 wrap into negative bytes; "ff" yields -1.
                k.substring(j, j + 2).toInt(16).toByte()
            }
        }

        /**
         * Serializes a 64-bits integer into a byte array.
         */
        fun longToBytes(long: Long): ByteArray =
            ByteBuffer.allocate(64 / 8).putLong(long).array()
    }

    internal object CookieUtils {
        @JvmStatic
        fun getCookieHeaders(context: Context, accountHost: String?): Map<String, String> {
            val headers: MutableMap<String, String> = HashMap()
            var cookie = getSessionCookie(
                context = context,
                host = accountHost,
            )

            val cookieData = ConfigDatabaseFactory.getInstance(context).getCookieData()
            // The stored cookie is appended after the session cookies only while it is unexpired,
            // joined with ";" and no space.
            cookieData?.cookie?.takeIf { !it.hasExpired() }?.let {
                cookie += ";" + it.name + "=" + it.value
            }
            headers["Cookie"] = cookie
            return headers
        }

        @JvmStatic
        fun getSessionCookie(
            context: Context,
            host: String?,
        ): String {
            // Throws NullPointerException if no provider instance is available.
            val okhttpCp = CookieProvider.getOrCreate(context)
            val pair = okhttpCp.getCookieOrCreate(host)
            val primaryCookie = pair.getPrimaryCookie()
            // Primary cookie first, then the optional secondary one, as "name=value;name2=value2".
            var sessionCookie = (primaryCookie.name + "=" + primaryCookie.value)
            pair.getSecondaryCookie()?.let { session2 -> sessionCookie += ";" + session2.name + "=" + session2.value }
            return sessionCookie
        }
    }

    internal object DeviceInfo {

        /**
         * Returns a string containing the model number of the hardware.
         */
        @JvmStatic
        fun getModel(): String = Build.MODEL

        /**
         * Returns a string containing the consumer-visible brand of the hardware.
         */
        @JvmStatic
        fun getBrand(): String = Build.BRAND

        /**
         * Returns a SHA-1 hash of the device serial (when known) concatenated with the Android ID.
         */
        @JvmStatic
        fun getDeviceId(context: Context): String {
            var id = ""

            val serial = Build.SERIAL
            // Serial is skipped when blank or "unknown". Concatenation order is serial then
            // Android ID, and changing it changes every device ID.
            if (!serial.isNullOrBlank() && "unknown" != serial) id += serial

            val androidId = getAndroidId(context)
            id += androidId
            return HashUtils.sha1Hex(id)
        }

        /**
         * Returns the value of Settings.Secure.ANDROID_ID, or an empty string if it is not set.
         */
        fun getAndroidId(context: Context): String {
            return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?: ""
        }

        /**
         * Returns a string containing the user-friendly name for the hardware.
         */
        @JvmStatic
        fun getDeviceName(context: Context): String {
            val userDefinedName = Settings.Global.getString(context.contentResolver, "device_name")
            if (!userDefinedName.isNullOrBlank()) {
                return userDefinedName
            }

            return buildDeviceName()
        }

        /**
         * Builds the device name from [Build.MANUFACTURER] and [Build.MODEL].
         */
        @JvmStatic
        fun buildDeviceName(): String {
            val manufacturer = Build.MANUFACTURER
            // Make sure the first letter is always uppercase
            val capitalizedManufacturer = Character.toUpperCase(manufacturer[0]) + manufacturer.substring(1)
            val model = Build.MODEL
            // Make sure the first letter is always uppercase
            val capitalizedModel = Character.toUpperCase(model[0]) + model.substring(1)

            // Case-sensitive prefix check on the raw strings. "Google" and "Pixel 7" give "Google
            // Pixel 7". The model keeps its original case in that branch.
            return if (model.startsWith(manufacturer)) {
                capitalizedModel
            } else {
                "$capitalizedManufacturer $model"
            }
        }

        /**
         * Returns a string containing the manufacturer of the product.
         */
        @JvmStatic
        fun getManufacturer(): String = Build.MANUFACTURER

        /**
         * Returns "tablet" when the build characteristics say so, else "phone".
         */
        @JvmStatic
        fun getDeviceType(): String = if (android.content.res.Resources.getSystem().configuration.smallestScreenWidthDp >= 600) "tablet" else "phone"

        /**
         * Returns the SDK version of the software currently running on this hardware device.
         */
        @JvmStatic
        fun getSdkVersion(): Int {
            return Build.VERSION.SDK_INT
        }

        @JvmStatic
        fun compareVersions(version1: String, version2: String): Int {
            // Non-numeric parts count as 0 and missing parts count as 0, so "1.2" equals "1.2.0"
            // and "1.10" is greater than "1.9".
            val v1Parts = version1.split(".").map { it.toIntOrNull() ?: 0 }
            val v2Parts = version2.split(".").map { it.toIntOrNull() ?: 0 }

            for (i in 0 until maxOf(v1Parts.size, v2Parts.size)) {
                val v1 = v1Parts.getOrNull(i) ?: 0
                val v2 = v2Parts.getOrNull(i) ?: 0
                // Returns at the first differing part; only the sign of the result is meaningful.
                if (v1 != v2) return v1 compareTo v2
            }
            return 0
        }
    }

    internal object AppSecurity {
        @JvmStatic
        fun isInstalledFromTrustedStore(context: Context): Boolean {
            val installerPackageName: String? = context.applicationContext.packageManager.getInstallerPackageName(context.applicationContext.packageName)

            // No installer recorded gives false. Otherwise only the hash of the installer name is
            // compared.
            return if (installerPackageName != null) {
                // SHA-1 hex of the expected installer package name
                "799ca0c8eaaee7e1c3ecfc57d6541df0c93745cf" == HashUtils.sha1Hex(installerPackageName)
            } else {
                false
            }
        }

        @JvmStatic
        fun isDebuggable(context: Context): Boolean {
            // Infix "and" binds tighter than "!=", so this tests whether the debuggable flag bit
            // is set.
            return 0 != context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE
        }
    }

    @JvmStatic
    fun encodeBase64(input: String): String {
        // No line breaks and no trailing "=", so "ab" encodes to "YWI" rather than "YWI=".
        val bytes = Base64.encode(input.toByteArray(Charsets.UTF_8), Base64.NO_WRAP or Base64.NO_PADDING)
        return String(bytes, Charsets.UTF_8)
    }
}
