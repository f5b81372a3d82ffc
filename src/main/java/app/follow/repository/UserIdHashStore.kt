/*
 * Keeps a SHA-256 hash of a user id in private shared preferences, so a later id can be checked
 * against it without the raw id being stored.
 */
package app.follow.repository

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

internal class UserIdHashStore(private val context: Context) {

    private val prefs: SharedPreferences
        get() = context.getSharedPreferences(PCTSDK_PREFS_FOLLOW, Context.MODE_PRIVATE)

    fun matchesUserId(userId: String): Boolean {
        // Compares hex strings; returns false when no hash is stored.
        return prefs.getString(USER_ID_HASH_KEY, null) == userId.sha256()
    }

    fun storeUserIdHash(userId: String) {
        prefs.edit().putString(USER_ID_HASH_KEY, userId.sha256()).apply()
    }

    fun clearUserIdHash() {
        prefs.edit().remove(USER_ID_HASH_KEY).apply()
    }

    /**
     * Each byte becomes two lowercase hex digits, giving a 64-character string.
     */
    private fun String.sha256(): String =
        MessageDigest.getInstance("SHA-256")
            .digest(toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    companion object {
        private const val PCTSDK_PREFS_FOLLOW = "pctsdk_prefs_follow"
        private const val USER_ID_HASH_KEY = "user_id_hash"
    }
}
