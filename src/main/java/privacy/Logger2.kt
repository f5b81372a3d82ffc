/*
 * Logs to logcat only when a flag is set. The flag starts off, so nothing is logged before init.
 */
package privacy

import android.content.Context
import android.util.Log

object Logger2 {
    private var debugEnabled = false

    @JvmStatic
    fun logDebug(tag: String, message: String) {
        if (debugEnabled) {
            Log.d(tag, message)
        }
    }

    @JvmStatic
    fun log(tag: String, message: String) = logDebug(tag, message)

    @JvmStatic
    fun logError(tag: String, message: String, throwable: Throwable) {
        if (debugEnabled) {
            Log.e(tag, message, throwable)
        }
    }

    @JvmStatic
    fun init(context: Context) {
        // Stays off unless application info exists and the app is debuggable.
        debugEnabled = context.applicationInfo != null && PrivacyUtils.isDebuggable(context)
    }
}
