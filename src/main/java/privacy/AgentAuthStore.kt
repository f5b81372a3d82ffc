package privacy

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

/**
 * Process-wide holder of agent-auth tokens in encrypted preferences. Callers reach it through
 * getStore and the static accessors.
 */
class AgentAuthStore {
    private val prefs: SharedPreferences?

    private constructor(context: Context) {
        // If both attempts fail, prefs stays null. Reads then return defaults (getString returns
        // null) and writes are silently dropped.
        prefs = try {
            createEncryptedPreferences(context)
        } catch (e1: Exception) {
            // Clear the stored file and try once more
            try {
                // This clears the plain file of the same name, which discards every stored token.
                // commit is synchronous, so the retry sees the emptied file.
                context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit().clear().commit()
                createEncryptedPreferences(context)
            } catch (e2: Exception) {
                PrivacyLogger
                    .newEventBuilder().putErrorMessage(e2.toString())
                    .send(context, "privacy_encrypted_sharedprefs_create_failure")
                null
            }
        }
    }

    private fun createEncryptedPreferences(context: Context): SharedPreferences {
        val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)

        return EncryptedSharedPreferences.create(
            SHARED_PREFS,
            masterKey,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    private fun getLong(key: String, defaultValue: Long): Long {
        // Unlike getString, this returns the caller's default rather than null when prefs is
        // unavailable.
        return if (prefs != null) prefs.getLongOrDefault(key, defaultValue) else defaultValue
    }

    private fun getString(key: String, defaultValue: String): String? {
        return if (prefs != null) prefs.getStringOrDefault(key, defaultValue) else null
    }

    /**
     * apply writes asynchronously. When prefs is null this does nothing.
     */
    private fun putLong(key: String, value: Long) {
        val editor = prefs?.edit()
        val successor = editor?.putLong(key, value)
        successor?.apply()
    }

    private fun putString(key: String, value: String) {
        val editor = prefs?.edit()
        val successor = editor?.putString(key, value)
        successor?.apply()
    }

    companion object {
        private const val SHARED_PREFS: String = "com_quatador_mobile_agent_auth_shared_prefs"

        private const val ACCESS_TOKEN_LAST_REFRESH_TIME = "access_token_last_refresh_time"
        private const val ACCESS_TOKEN_EXPIRY_TIME = "access_token_expiry_time_in_seconds"
        private const val DPOP_TOKEN = "dpop_token"
        private const val DPOP_ACCESS_TOKEN = "dpop_access_token"

        @Volatile
        private var instance: AgentAuthStore? = null

        /**
         * Double-checked locking: instance is re-read inside the lock so only one store is built.
         * Only the first caller's context is used to open the file.
         */
        fun getStore(context: Context): AgentAuthStore {
            var store = instance
            if (store == null) {
                synchronized(this) {
                    store = instance
                    if (store == null) {
                        store = AgentAuthStore(context = context)
                        instance = store
                    }
                }
            }
            return store!!
        }

        fun getDpopToken(context: Context): String? {
            return getStore(context = context).getString(key = DPOP_TOKEN, defaultValue = "")
        }

        fun saveDpopToken(context: Context, dpopToken: String) {
            getStore(context = context).putString(key = DPOP_TOKEN, value = dpopToken)
        }

        fun getDpopAccessToken(context: Context): String? {
            return getStore(context = context).getString(key = DPOP_ACCESS_TOKEN, defaultValue = "")
        }

        fun getAccessTokenExpiryTimeInSeconds(context: Context): Long {
            return getStore(context = context).getLong(key = ACCESS_TOKEN_EXPIRY_TIME, defaultValue = 0)
        }

        fun getAccessTokenLastRefreshTime(context: Context): Long {
            return getStore(context = context).getLong(key = ACCESS_TOKEN_LAST_REFRESH_TIME, defaultValue = 0)
        }

        /**
         * Each value gets its own apply. expiresAt is kept in seconds (isAccessTokenExpired
         * multiplies by 1000), while the refresh time is in milliseconds.
         */
        fun saveAccessToken(context: Context, accessToken: String, expiresAt: Long) {
            val store = getStore(context = context)
            store.putString(key = DPOP_ACCESS_TOKEN, value = accessToken)
            store.putLong(key = ACCESS_TOKEN_EXPIRY_TIME, value = expiresAt)
            store.putLong(key = ACCESS_TOKEN_LAST_REFRESH_TIME, value = System.currentTimeMillis())
        }
    }
}
