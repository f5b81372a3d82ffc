package comscore

import analytics.Analytics2
import analytics.ComscoreTracker
import android.app.Application
import android.content.Context

/**
 * Audience measurement at launch: follows the user's privacy choices and starts the measurement.
 */
class ComScoreTracker private constructor(context: Context) {
    private val privacyTracker = ComscoreTracker(context)

    fun start(application: Application) {
        Analytics2.start()
    }

    companion object {
        @Volatile
        private var instance: ComScoreTracker? = null

        @JvmStatic
        fun getInstance(context: Context): ComScoreTracker =
            instance ?: synchronized(this) {
                instance ?: ComScoreTracker(context.applicationContext).also { instance = it }
            }
    }
}
