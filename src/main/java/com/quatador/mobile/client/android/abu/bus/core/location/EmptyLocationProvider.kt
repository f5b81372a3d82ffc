/*
 * Used by the builder when location permission is missing: on every resume it reports
 * LocationUnavailableException, and it has no updates to stop.
 */
package com.quatador.mobile.client.android.abu.bus.core.location

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent

internal class EmptyLocationProvider(context: Context, listener: LocationCallback) : LocationHelperV2(context, listener) {

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        notifyError(LocationUnavailableException())
    }

    override fun stopUpdates() {}
}
