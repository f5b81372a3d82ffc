/*
 * Models a place picked either by the user or as the current location, and turns either kind into
 * PlaceData for map use.
 */
package app.place

import app.location.LocationHelper
import app.map.PlaceData

sealed class SelectedPlace(open val displayText: String) {

    data class UserPlace(
        val placeData: PlaceData, override val displayText: String
    ) : SelectedPlace(displayText)

    object CurrentLocation : SelectedPlace("")

    /**
     * CurrentLocation reads LocationHelper afresh on every call, so its PlaceData follows the
     * latest fix; its three text fields are empty strings and only the LatLng carries data.
     */
    fun resolvePlaceData(): PlaceData = when (this) {
        is UserPlace -> placeData
        is CurrentLocation -> PlaceData(
            "",
            "",
            "",
            locationToLatLng(
                LocationHelper.getLastLocationOrDefault()
            )
        )
    }

}

private fun locationToLatLng(location: android.location.Location): com.google.android.gms.maps.model.LatLng =
    com.google.android.gms.maps.model.LatLng(location.latitude, location.longitude)
