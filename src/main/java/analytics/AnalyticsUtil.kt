/*
 * Static helpers that call TelemetryFlusher.flush2 on shutdown and pass a possibly null context to
 * TelemetryLogger.getDeviceId.
 */
package analytics

import android.annotation.SuppressLint
import android.content.Context

object AnalyticsUtil {
    
    @JvmStatic
    fun shutdown() {
        TelemetryFlusher.flush2()
    }
    
    @SuppressLint("MissingPermission")
    @JvmStatic
    fun getDeviceIdentifier(context: Context?): String {
        return TelemetryLogger.getDeviceId(context)
    }
}
