/*
 * Read helpers that never throw. Each returns the stored value, or the caller's default when the
 * key is missing or the read fails, for example with a ClassCastException when the key holds
 * another type. getJsonStringOrDefault does the same for a JSONObject, where a missing key makes
 * getString throw and so yields the default.
 */
package privacy

import android.content.SharedPreferences
import org.json.JSONObject

// Extension functions for SharedPreferences
fun SharedPreferences.getStringOrDefault(key: String, default: String?): String? {
    return try {
        this.getString(key, default)
    } catch (e: Exception) {
        default
    }
}

fun SharedPreferences.getStringSetOrDefault(key: String, default: Set<String>?): Set<String>? {
    return try {
        this.getStringSet(key, default)
    } catch (e: Exception) {
        default
    }
}

fun SharedPreferences.getIntOrDefault(key: String, default: Int): Int {
    return try {
        this.getInt(key, default)
    } catch (e: Exception) {
        default
    }
}

fun SharedPreferences.getLongOrDefault(key: String, default: Long): Long {
    return try {
        this.getLong(key, default)
    } catch (e: Exception) {
        default
    }
}

fun SharedPreferences.getBooleanOrDefault(key: String, default: Boolean): Boolean {
    return try {
        this.getBoolean(key, default)
    } catch (e: Exception) {
        default
    }
}

/**
 * Unlike the SharedPreferences helpers, the default is used only through the exception path, since
 * JSONObject.getString takes no default.
 */
fun JSONObject.getJsonStringOrDefault(key: String, default: String?): String? {
    return try {
        this.getString(key)
    } catch (e: Exception) {
        default
    }
}
