/*
 * Lazily keeps one Yi13nService in the companion. initialize builds it once from Yi13nManager with
 * the given properties, and getInstance throws IllegalStateException until that has happened.
 */
package analytics

import android.app.Application
import app.logging.AppLogger
import app.telemetry2.Yi13nManager
import app.telemetry2.Yi13nService
import java.util.Properties

/**
 * Holds the single Yi13nService shared by the app; initialize() must run before getInstance().
 */
class Yi13nHolder {
    
    companion object {
        
        private const val TAG = "YSNYI13NUtil"
        
        private var instance: Yi13nService? = null
        
        @JvmStatic
        fun getInstance(): Yi13nService {
            check(instance != null) { "YI13n is not initialized. Make sure Snoopy is initialized" }
            return instance!!
        }
        
        @Throws(Exception::class)
        fun initialize(application: Application, yi13nProperties: Properties) {
            // Repeat calls only log and keep the first service, so later properties are ignored.
            if (instance == null) {
                instance = Yi13nManager.getConfiguredDefault(application, yi13nProperties)
                if (instance != null) {
                    // A refresh starts right after creation; only result code 0 is logged, and
                    // other codes pass without a message.
                    instance!!.forceRefreshAsync { code ->
                        if (code == 0) {
                            AppLogger.debug(TAG, "YI13N started successfully")
                        }
                    }
                }
            } else {
                AppLogger.debug(TAG, "YI13N instance is already initialized")
            }
        }
    }
}
