/*
 * Keeps one process-wide tracker built on the application context, and start ignores its argument
 * and only calls Analytics2.start().
 */
package comscore

import analytics.Analytics2
import android.app.Application
import android.content.Context

/**
 * Audience measurement at launch: enables it and starts it once analytics runs.
 */
class ComScoreTracker private constructor(private val context: Context) {

    fun start(application: Application) {
        Analytics2.start()
    }

    companion object {
        @Volatile
        private var instance: ComScoreTracker? = null

        @JvmStatic
        fun getInstance(context: Context): ComScoreTracker =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two racing threads from each
                // creating an instance.
                instance ?: ComScoreTracker(context.applicationContext).also { instance = it }
            }
    }
}
