/*
 * Tracks the most recently created or resumed activity of an application through lifecycle
 * callbacks installed by register, holding it only weakly; getCurrentActivity gives null before
 * register or once that activity is gone.
 */
package app.estimation

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

object CurrentActivityTracker {
    fun register(application: Application) {
        // unregister previous if have
        sCallback?.let { application.unregisterActivityLifecycleCallbacks(it) }

        // A fresh callback per call starts with no tracked activity.
        val cb = ActivityTrackingCallbacks()
        sCallback = cb

        application.registerActivityLifecycleCallbacks(cb)
    }

    fun getCurrentActivity(): Activity? = sCallback?.getActivity()

    private class ActivityTrackingCallbacks : NoOpActivityCallbacks() {
        private var activityRef: WeakReference<Activity?>? = null

        fun getActivity(): Activity? = activityRef?.get()

        // The WeakReference does not keep the activity alive, so get() can turn null without a
        // callback.
        private fun setActivity(activity: Activity?) {
            activityRef?.clear()
            activityRef = null

            activityRef = WeakReference(activity)
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            setActivity(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            setActivity(activity)
        }

        // Clears only when the destroyed activity is the tracked one, so destroying an older
        // activity keeps the newer one.
        override fun onActivityDestroyed(activity: Activity) {
            if (getActivity() == activity) {
                setActivity(null)
            }
        }
    }

    private var sCallback: ActivityTrackingCallbacks? = null
}
