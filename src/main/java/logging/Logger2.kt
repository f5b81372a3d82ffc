/*
 * Contract for session properties, exception reports with a severity, and breadcrumbs. Its
 * companion writes plain messages to Android's Log and can be called from Kotlin or Java.
 */
package logging

import android.util.Log

interface Logger2 {
    fun setSessionProperty(key: String, value: String)
    fun logException(th: Throwable, severity: LogSeverity)
    fun leaveBreadcrumb(breadcrumb: String)

    companion object {
        @JvmStatic
        fun debug(tag: String, message: String?) {
            // A null message is written as an empty string.
            Log.d(tag, message ?: "")
        }

        @JvmStatic
        fun info(tag: String, message: String?) {
            Log.i(tag, message ?: "")
        }

        @JvmStatic
        fun warn(tag: String, message: String?) {
            Log.w(tag, message ?: "")
        }

        @JvmStatic
        fun error(tag: String, message: String?) {
            Log.e(tag, message ?: "")
        }
    }
}
