/*
 * Links a lifecycle to ConnectivityManager's default-network-active signal. While the owner is
 * resumed, this object is registered as a listener, and each onNetworkActive call is passed on to
 * the supplied NetworkActiveCallback. The context and the callback are held weakly, so if either
 * has been collected, registering or forwarding is silently skipped.
 */
package com.quatador.mobile.client.android.abu.bus.place

import android.content.Context
import android.net.ConnectivityManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.lang.ref.WeakReference

class NetworkActiveObserver(context: Context, listener: NetworkActiveCallback) : DefaultLifecycleObserver, ConnectivityManager.OnNetworkActiveListener {

    private val contextRef = WeakReference(context)
    private val listenerRef = WeakReference(listener)

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        val context = contextRef.get()
        context?.getConnectivityManager()?.addDefaultNetworkActiveListener(this)
    }

    override fun onNetworkActive() {
        listenerRef.get()?.onNetworkActivated()
    }

    /**
     * Removes the same instance that onResume added, so no listener stays registered while the
     * owner is paused.
     */
    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        contextRef.get()?.getConnectivityManager()?.removeDefaultNetworkActiveListener(this)
    }
}
