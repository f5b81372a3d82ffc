// Stand-in for the crash-log SDK that ErrorReporter hands exceptions to: it writes them to logcat.
package crashlog

import android.util.Log

object CrashLogger {
    fun logException(e: Throwable) {
        Log.e("CrashLogger", "reported exception", e)
    }
}
