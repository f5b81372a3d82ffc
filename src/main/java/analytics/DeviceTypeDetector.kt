/*
 * Classifies the running environment into a DeviceType label using the platform's UI mode and
 * package manager. AppLifecycleEventGenerator uses that label as the device type of each event.
 */
package analytics

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build

class DeviceTypeDetector(private val context: Context) {
    enum class DeviceType(private val label: String) {
        APP("app"),
        INSTANT_APP("instant_app"),
        WATCH("watch"),
        NOTIFICATION("notification"),
        TV("tv"),
        WIDGET("widget"),
        UNKNOWN("unknown");
        override fun toString(): String = label
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun isInstantApp(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.getPackageManager().isInstantApp() else false

    private fun isTvMode(): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager?
        return uiModeManager != null && uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    @SuppressLint("InlinedApi")
    private fun isWatchMode(): Boolean {
        val conf = context.resources.configuration
        // Compares the type bits of uiMode, not the night bits, against the watch type.
        return (conf.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_WATCH
    }

    /**
     * The checks run in a fixed order, so a watch that is also an instant app is reported as
     * WATCH. Anything that matches none of the checks is APP.
     */
    fun getDeviceType(): DeviceType = if (isWatchMode()) {
        DeviceType.WATCH
    } else if (isInstantApp()) {
        DeviceType.INSTANT_APP
    } else if (isTvMode()) {
        DeviceType.TV
    } else DeviceType.APP

    companion object
}
