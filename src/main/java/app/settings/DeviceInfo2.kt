/*
 * Counts a device as high end only when an ActivityManager is found, the device isn't low-RAM, it
 * has at least 4 cores, and its memory class is 128 MB or more.
 */
package app.settings

import android.app.ActivityManager
import android.content.Context

object DeviceInfo2 {
    fun isHighEndDevice(context: Context?): Boolean {
        val activityManager =
            (context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager) ?: return false

        if (activityManager.isLowRamDevice) return false
        if (Runtime.getRuntime().availableProcessors() < 4) return false
        if (activityManager.memoryClass < 128) return false

        return true
    }
}
