/*
 * Callback that NetworkActiveObserver invokes when the system's default network becomes active.
 */
package com.quatador.mobile.client.android.abu.bus.place

interface NetworkActiveCallback {

    fun onNetworkActivated()
}
