package com.quatador.mobile.client.android.abu.bus.nearby.viewmodel

import android.location.Location
import app.map.PlaceData
import app.place.SelectedPlace
import com.google.android.gms.maps.model.LatLng

object PlaceDataFactory {
    /**
     * Moves a chosen place to the given fix; a non-empty [name] replaces its display text.
     * CurrentLocation is returned as it is.
     */
    fun updateFromLocation(location: Location, place: SelectedPlace, name: String = ""): SelectedPlace =
        when (place) {
            is SelectedPlace.CurrentLocation -> place
            is SelectedPlace.UserPlace -> SelectedPlace.UserPlace(
                PlaceData(
                    place.placeData.placeId,
                    place.placeData.placeName,
                    place.placeData.placeAddress,
                    LatLng(location.latitude, location.longitude)
                ),
                name.ifEmpty { place.displayText }
            )
        }
}
