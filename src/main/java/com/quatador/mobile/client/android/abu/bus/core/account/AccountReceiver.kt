/*
 * Keeps an activity ready to open the account switch intent while it is started. On start it
 * registers for a local broadcast and opens the intent once, and on stop it unregisters. The
 * activity is held weakly, so once it is gone every step does nothing.
 */
package com.quatador.mobile.client.android.abu.bus.core.account

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.lang.ref.WeakReference

class AccountReceiver(activity: Activity) : BroadcastReceiver(), DefaultLifecycleObserver {
    private val activityRef: WeakReference<Activity> = WeakReference(activity)
    /**
     * getDefaultAccountIntent builds the intent for the current active account, or for null when
     * none is active; if it returns null, nothing is started.
     */
    private fun launchAccountIntent() {
        activityRef.get()?.let {
            val accountManager = AccountManager2.from(it)
            val intent = accountManager.getDefaultAccountIntent(it)
            if (intent != null) {
                it.startActivity(intent)
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Other actions that reach this receiver are ignored.
        if ("com.quatador.mobile.phoenix.trap" == intent.action) {
            launchAccountIntent()
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        activityRef.get()?.let {
            val broadcastManager = LocalBroadcastManager.getInstance(it)
            broadcastManager.registerReceiver(this, IntentFilter("com.quatador.mobile.phoenix.trap"))
        }
        launchAccountIntent()
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        activityRef.get()?.let {
            val broadcastManager = LocalBroadcastManager.getInstance(it)
            broadcastManager.unregisterReceiver(this)
        }
    }
}
