package com.quatador.mobile.client.android.abu.bus.model

import android.os.Parcelable
import app.map.PlaceData
import com.google.android.gms.maps.model.LatLng
import kotlinx.parcelize.Parcelize

/**
 * A place chosen in place search or the place picker, handed back to the screen that asked.
 */
@Parcelize
data class GossipPlace(
    val id: String,
    val name: String,
    val address: String,
    val latLng: LatLng?,
) : Parcelable {

    companion object {
        @JvmStatic
        fun isYahooPOI(id: String): Boolean = POIData.isYahooPOI(id)

        @JvmStatic
        fun from(poi: POIData): GossipPlace =
            GossipPlace(poi.id(), poi.name, poi.address, LatLng(poi.latitude, poi.longitude))

        @JvmStatic
        fun from(place: PlaceData): GossipPlace =
            GossipPlace(place.placeId, place.placeName, place.placeAddress, place.location)
    }
}
