/*
 * Passes the system's default-network-active callback on to a PlacePickerCallbacks listener, and
 * is registered only while the observed lifecycle is between resume and pause. Both the context
 * and the listener are held weakly; once either is collected, the matching call does nothing. The
 * class must be added as an observer of a lifecycle for onResume and onPause to run.
 */
package com.weltevio.bustracker.activities

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import java.lang.ref.WeakReference

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class NetworkObserverPostLollipop(context: Context, listener: PlacePickerCallbacks) : LifecycleObserver, ConnectivityManager.OnNetworkActiveListener {
    private val contextRef = WeakReference(context)
    private val listenerRef = WeakReference(listener)

    override fun onNetworkActive() {
        val listener = listenerRef.get() ?: return
        listener.onNetworkActive()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        val context = contextRef.get() ?: return
        // Removes the same instance that onResume added, so registrations stay paired across pause
        // and resume.
        NetworkUtils.getConnectivityManager(context).removeDefaultNetworkActiveListener(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        val context = contextRef.get() ?: return
        NetworkUtils.getConnectivityManager(context).addDefaultNetworkActiveListener(this)
    }
}
