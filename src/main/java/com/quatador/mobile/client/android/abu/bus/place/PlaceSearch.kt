/*
 * Small extensions used by the place package. They read a camera's target coordinate, fetch the
 * ConnectivityManager, and create a NetworkActiveObserver that the caller must add to a lifecycle
 * itself.
 */
package com.quatador.mobile.client.android.abu.bus.place

import android.content.Context
import android.net.ConnectivityManager
import androidx.lifecycle.LifecycleObserver
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

fun CameraPosition.getTargetLatLng(): LatLng {
    return target
}

fun Context.getConnectivityManager(): ConnectivityManager {
    // Going through applicationContext keeps the returned manager from being tied to an Activity
    // context.
    return applicationContext
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
}

fun (Context).createNetworkObserver(listener: NetworkActiveCallback): LifecycleObserver {
    return NetworkActiveObserver(this, listener)
}
