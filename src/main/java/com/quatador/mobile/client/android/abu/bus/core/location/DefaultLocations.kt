package com.quatador.mobile.client.android.abu.bus.core.location

import app.location.LocationHelper
import com.google.android.gms.maps.model.LatLng

/**
 * Where the map starts when no fix is known: Taipei for the all-Taiwan app, else the city hall
 * of the app's region.
 */
object DefaultLocations {
    fun taiwan(): LatLng = LocationHelper.taipeiCityHall

    fun fallback(): LatLng = LocationHelper.defaultLocation().let { LatLng(it.latitude, it.longitude) }
}
