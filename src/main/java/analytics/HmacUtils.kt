package analytics

import android.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal object HmacUtils {

    /**
     * Computes the Base64 encoded HMAC-SHA256 of the input keyed with the seed
     *
     * @param inputStr value to hash
     * @param seedStr key of the HMAC
     */
    @JvmStatic
    fun hmacSha256(inputStr: String, seedStr: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        // The seed's UTF-8 bytes are used directly as the key.
        mac.init(SecretKeySpec(seedStr.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val hashedString = mac.doFinal(inputStr.toByteArray(Charsets.UTF_8))
        // NO_WRAP keeps the output on one line; the 32-byte digest always encodes to 44 characters
        // ending in "=".
        return Base64.encodeToString(hashedString, Base64.NO_WRAP)
    }

    /**
     * Always false, so logError never prints.
     */
    @JvmStatic
    fun isLoggingEnabled() = false

    /**
     * Returns true when the value is neither null nor blank, otherwise reports an error
     *
     * @param inputStr value to check
     */
    @JvmStatic
    fun isValid(inputStr:String?): Boolean {
        // Whitespace-only input such as "  " counts as blank and is rejected.
        if (inputStr == null || inputStr.isBlank()) {
            logError(IllegalArgumentException("The given value cannot be null or empty"))
            return false
        }
        return true
    }

    /**
     * Prints the exception when logging is enabled
     *
     * @param e exception to report
     */
    @JvmStatic
    fun logError(e: RuntimeException ) {
        if (isLoggingEnabled()) {
            e.printStackTrace()
        }
    }



    /**
     * requireNonNull uses param's text as the message, or "null" when param is null; firstNonNull
     * returns null when both arguments are null.
     */
    object Checks {
        private val tag = Checks::class.java.simpleName

        /**
         * @param reference The value of this param cannot be null
         * @param param used as the exception message when reference is null
         */
        @JvmStatic
        fun <T> requireNonNull(reference: T?, param: Any?) =
            reference ?: throw NullPointerException(param?.toString() ?: "null")

        /**
         * Returns reference, or the fallback when reference is null
         */
        @JvmStatic
        fun <T> firstNonNull(reference: T?, or: T?) = reference ?: or
    }
}
