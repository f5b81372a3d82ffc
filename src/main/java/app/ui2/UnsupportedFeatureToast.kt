/*
 * Shows a fixed "not supported" toast on the given activity.
 */
package app.ui2

import android.app.Activity
import app.util3.showToast

object UnsupportedFeatureToast {
    @JvmStatic
    fun showNotSupported(activity: Activity) {
        activity.showToast("not supported")
    }
}
