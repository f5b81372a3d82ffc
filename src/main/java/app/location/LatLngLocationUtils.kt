/*
 * Copies a LatLng's latitude and longitude onto a Location, leaving its other fields unchanged.
 */
package app.location

import android.location.Location
import com.google.android.gms.maps.model.LatLng

fun Location.setLatLng(lng: LatLng) {
    applyLatLng(lng)
}

private fun Location.applyLatLng(lng: LatLng) {
    latitude = lng.latitude
    longitude = lng.longitude
}
