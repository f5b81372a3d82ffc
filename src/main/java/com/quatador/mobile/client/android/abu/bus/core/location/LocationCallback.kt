package com.quatador.mobile.client.android.abu.bus.core.location

import android.location.Location

/**
 * Receives what a LocationHelperV2 finds: a fix (null when none is known) or the error that
 * stopped it. Also usable as the fused provider's callback.
 */
abstract class LocationCallback : com.google.android.gms.location.LocationCallback() {

    open fun onLocationUpdated(location: Location?) {}

    open fun onLocationError(e: Exception) {}
}
