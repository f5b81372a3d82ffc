/*
 * Bridges app lifecycle to FentaDexController: onStart restores and onStop saves the controller's
 * state, isForeground reports whether the controller is showing, and construction registers a
 * callbacks object on the application so each resumed activity is attached to the controller.
 */
package fentadex

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import qb.ForegroundHandler

/**
 * An implementation of [ForegroundHandler] that forwards to [FentaDexController] and registers
 * [Application.ActivityLifecycleCallbacks] for it.
 */
public class ForegroundTracker(context: Context) : ForegroundHandler {
    /**
     * Registration happens only when the application context is an Application; otherwise the safe
     * cast yields null and no activity callbacks are installed.
     */
    init {
        (context.applicationContext as? Application)?.also(::registerCallbacks)
    }

    private fun registerCallbacks(applcation: Application) {
        applcation.registerActivityLifecycleCallbacks(ForegroundCallbacks())
    }

    override fun onStart() {
        FentaDexController.restoreState()
    }
    override fun onStop() {
        FentaDexController.saveState()
    }
    override fun isForeground(): Boolean = FentaDexController.isShowing()

    internal class ForegroundCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {
            FentaDexController.onActivityDestroyed(activity)
        }
        override fun onActivityResumed(activity: Activity) {
            FentaDexController.attach(activity)
        }
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
