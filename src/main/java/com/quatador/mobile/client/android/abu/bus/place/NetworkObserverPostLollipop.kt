/*
 * Passes the system's default-network-active signal to a callback, but only while the lifecycle
 * owner is resumed. onResume registers this object with the ConnectivityManager and onPause
 * removes it again. The context and the callback are both held weakly, so each step does nothing
 * once its referent has been cleared.
 */
package com.quatador.mobile.client.android.abu.bus.place

import android.content.Context
import android.net.ConnectivityManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.lang.ref.WeakReference

class NetworkObserverPostLollipop(
    context: Context,
    listener: NetworkActiveCallback
): DefaultLifecycleObserver, ConnectivityManager.OnNetworkActiveListener {
    /**
     * This weak reference does not keep the context reachable. If it has been cleared, both
     * registration and removal are skipped.
     */
    private val contextRef: WeakReference<Context> = WeakReference(context)
    private val listenerRef: WeakReference<NetworkActiveCallback> = WeakReference(listener)

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        contextRef.get()?.also {
            it.getConnectivityManager().removeDefaultNetworkActiveListener(this)
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        contextRef.get()?.also {
            it.getConnectivityManager().addDefaultNetworkActiveListener(this)
        }
    }

    /**
     * ConnectivityManager calls this while this object is registered. The call is dropped if the
     * callback has been collected.
     */
    override fun onNetworkActive() {
        listenerRef.get()?.also {
            it.onNetworkActivated()
        }
    }

}
