package app.util3

import app.logging.AppLogger
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "JSONExtensions"

/** Iterates over JSONArray and invokes [action] for each JSONObject, skipping malformed entries. */
fun JSONArray.forEachJsonObject(action: (JSONObject) -> Unit) {
    for (i in 0 until length()) {
        try {
            val jsonObject = getJSONObject(i)
            action(jsonObject)
        } catch (e: Exception) {
            AppLogger.error(TAG, AppLogger.stackTraceOf(e))
        }
    }
}

/** Iterates over JSONArray of integers and invokes [action] for each Int, skipping invalid entries. */
fun JSONArray.forEachInt(action: (Int) -> Unit) {
    for (i in 0 until length()) {
        try {
            val value = getInt(i)
            action(value)
        } catch (e: Exception) {
            AppLogger.error(TAG, AppLogger.stackTraceOf(e))
        }
    }
}

/** Maps JSONArray elements to a list using [transform], skipping null or invalid JSONObjects. */
fun <R> JSONArray.mapJsonObjects(transform: (JSONObject) -> R): List<R> {
    val result = mutableListOf<R>()
    for (i in 0 until length()) {
        try {
            if (get(i) != null) {
                val jsonObject = getJSONObject(i)
                result.add(transform(jsonObject))
            }
        } catch (e: Exception) {
            AppLogger.error(TAG, AppLogger.stackTraceOf(e))
        }
    }
    return result
}

/** Maps JSONArray string elements to a list using [transform], skipping null or invalid entries. */
fun <R : Any> JSONArray.mapJsonStrings(transform: (String) -> R?): List<R> {
    val result = mutableListOf<R>()
    for (i in 0 until length()) {
        try {
            if (get(i) != null) {
                val string = getString(i)
                val value = transform(string)
                if (value != null) {
                    result.add(value)
                }
            }
        } catch (e: Exception) {
            AppLogger.error(TAG, AppLogger.stackTraceOf(e))
        }
    }
    return result
}
