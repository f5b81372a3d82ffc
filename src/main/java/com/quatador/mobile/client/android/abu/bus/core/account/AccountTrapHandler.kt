package com.quatador.mobile.client.android.abu.bus.core.account

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.quatador.mobile.platform.phoenix.core.AccountTrap
import java.lang.ref.WeakReference

/**
 * Observes an activity, and shows the trap activity when required.
 *
 * Every time the activity enters the foreground (onStart()), and whenever a trap broadcast
 * is received while it is started, it checks for a trap intent and starts it if there is one.
 */
class AccountTrapHandler(
    activity: Activity
) : BroadcastReceiver(), DefaultLifecycleObserver {
    /**
     * Held weakly so this observer does not keep the activity alive. Once it is collected, every
     * method here returns without doing anything.
     */
    private val activityRef = WeakReference(activity)

    private fun openTrapActivity() {
        // A null intent from buildIntent means no trap is due, and nothing is started.
        val activity = activityRef.get() ?: return
        AccountTrap.forActivity(activity)
            .buildIntent(activity)
            ?.let(activity::startActivity)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if ("com.quatador.mobile.phoenix.trap" == intent.action) {
            openTrapActivity()
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        // The receiver is registered only between onStart and onStop, so broadcasts sent while
        // stopped are missed. The recheck below catches any trap still pending.
        activityRef.get()?.let { context ->
            LocalBroadcastManager.getInstance(context).registerReceiver(
                this, IntentFilter("com.quatador.mobile.phoenix.trap")
            )
        }

        // Recheck whenever the activity comes to the foreground.
        openTrapActivity()
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        // Matches the registration in onStart. If the activity is gone by now, unregistering is
        // skipped.
        activityRef.get()?.let { context ->
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
        }
    }
}
