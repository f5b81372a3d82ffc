/*
 * Holds a place parsed from JSON, with an id built from its coordinates and a factory turning a
 * Stop into a STOP entry.
 */
package com.quatador.mobile.client.android.abu.bus.model

import com.google.gson.annotations.SerializedName
import app.model.Stop

data class POIData(
    val name: String = "",
    val longitude: Double = 0.0,
    val latitude: Double = 0.0,
    @SerializedName("address")
    private val _address: String? = "",
    val type: Type = Type.TYPE_POI
) {
    /**
     * Maps a null JSON address to an empty string.
     */
    val address: String
        get() = _address ?: ""
    /**
     * Latitude comes before longitude, so 25.0 and 121.5 give prefix_poi_data_25.0_121.5, which
     * isYahooPOI matches by prefix.
     */
    fun id() = "${PREFIX}_${latitude}_${longitude}"

    enum class Type {
        @SerializedName("POI")
        TYPE_POI,

        @SerializedName("STOP")
        TYPE_STOP,

        @SerializedName("ADDRESS")
        TYPE_ADDRESS
    }

    companion object {
        const val PREFIX = "prefix_poi_data"

        @JvmStatic
        fun isYahooPOI(id: String) : Boolean {
            return id.startsWith(PREFIX)
        }

        @JvmStatic
        fun create(stop: Stop) : POIData {
            return POIData(name = stop.stopName, longitude = stop.lon, latitude = stop.lat, type = Type.TYPE_STOP)
        }
    }
}
