package app.util3

import android.content.Context
import androidx.annotation.StringRes

/**
 * Sends a telemetry event whose name is the given string resource.
 */
object TelemetryTracker {
    fun track(context: Context, @StringRes eventName: Int) {
        yi13nSend(context.getString(eventName)) {}
    }
}
