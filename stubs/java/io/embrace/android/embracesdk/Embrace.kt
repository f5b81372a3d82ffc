// Stand-in for the Embrace monitoring SDK (not served by any registry). It sends nothing:
// it keeps the session state the app reads back and writes the rest to the log.
package io.embrace.android.embracesdk

import android.content.Context
import android.util.Log
import java.util.UUID

class Embrace private constructor() {
    private val sessionProperties = mutableMapOf<String, String>()
    private var userIdentifier: String? = null

    val deviceId: String = UUID.randomUUID().toString()

    @get:Synchronized
    var isStarted = false
        private set

    @Synchronized
    fun start(context: Context) {
        // Only sets the flag; the Embrace SDK would begin capturing and uploading sessions here.
        isStarted = true
    }

    @Synchronized
    fun addSessionProperty(key: String, value: String, permanent: Boolean): Boolean {
        // The permanent flag is ignored, and the value just stays in memory.
        sessionProperties[key] = value
        return true
    }

    fun logException(throwable: Throwable, severity: Severity) {
        val priority = when (severity) {
            Severity.ERROR -> Log.ERROR
            Severity.WARNING -> Log.WARN
            Severity.INFO -> Log.INFO
        }
        Log.println(priority, TAG, Log.getStackTraceString(throwable))
    }

    fun logWarning(message: String) {
        Log.w(TAG, message)
    }

    fun addBreadcrumb(message: String) {
        Log.i(TAG, message)
    }

    @Synchronized
    fun setUserIdentifier(userId: String?) {
        userIdentifier = userId
    }

    @Synchronized
    fun clearUserIdentifier() {
        userIdentifier = null
    }

    fun endAppStartup() {
        Log.i(TAG, "app startup ended")
    }

    fun startMoment(name: String, identifier: String?, properties: Map<String, Any>?) {
        Log.i(TAG, "start moment $name")
    }

    fun endMoment(name: String, identifier: String?, properties: Map<String, Any>?) {
        Log.i(TAG, "end moment $name")
    }

    companion object {
        private const val TAG = "Embrace"
        private val instance = Embrace()

        @JvmStatic
        fun getInstance(): Embrace = instance
    }
}
