package app.util3

import android.app.Activity
import app.estimation.NoOpActivityCallbacks
import app.toast.ToastManager

/**
 * Tracks activity lifecycle changes to handle ToastManager's activity attachment state.
 * 
 * This tracker ensures that:
 * - The ToastManager is attached to the current activity when it's resumed
 * - The ToastManager is detached from the activity when it's paused
 * - The dismiss callback is cleared and the ToastManager is reset on pause
 */
class ActivityLifecycleTracker : NoOpActivityCallbacks() {

    /**
     * Called when an activity is paused.
     * Detaches the ToastManager from the activity, clears its dismiss callback
     * and resets it.
     *
     * @param activity the activity being paused
     */
    override fun onActivityPaused(activity: Activity) {
        // Errors are swallowed so ToastManager can never break the activity's pause.
        try {
            // Detach the Activity from ToastManager.
            ToastManager.getInstance().detach(activity)
            
            // Runs after detach, so the paused activity keeps no dismiss callback or state.
            ToastManager.getInstance().clearDismissCallback()
            
            ToastManager.getInstance().reset()
            
        } catch (e: Exception) {
            // Ignored
        }
    }
    
    /**
     * Called when an activity is resumed.
     * Makes sure the ToastManager is properly attached to the current activity.
     *
     * @param activity the activity being resumed
     */
    override fun onActivityResumed(activity: Activity) {
        try {
            // Every resume reattaches, pairing with the detach on pause, so ToastManager follows
            // the foreground activity.
            ToastManager.getInstance().attach(activity, false)
        } catch (e: Exception) {
            // Ignored
        }
    }
}
