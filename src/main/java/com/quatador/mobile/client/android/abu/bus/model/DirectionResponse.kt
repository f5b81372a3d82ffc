/*
 * Data classes mirror the nested directions reply: a response holds routes, a route holds legs and
 * an optional fare, a leg holds steps, and a transit step holds details naming the line, its
 * vehicle and the departure and arrival stops. Every field has a default, so a value missing from
 * the body leaves null, an empty string, zero or TravelMode.UNKNOWN.
 */
package com.quatador.mobile.client.android.abu.bus.model

import com.google.gson.annotations.SerializedName
import com.google.maps.model.Duration
import com.google.maps.model.EncodedPolyline
import com.google.maps.model.LatLng
import com.google.maps.model.TravelMode
import com.google.maps.model.VehicleType
import java.time.ZonedDateTime

/**
 * Body of the directions service (JSON, field names in lower case with underscores).
 * status is "OK" on success, else one of the service's error codes with errorMessage.
 */
data class DirectionResponse(
    val status: String? = null,
    val errorMessage: String? = null,
    val routes: List<Routes>? = null,
) {
    data class Routes(
        val summary: String = "",
        val legs: List<Leg>? = null,
        val copyrights: String = "",
        val fare: Fare? = null,
    ) {
        /**
         * Fare stays null when the route in the body has no fare object.
         */
        data class Fare(
            val currency: String? = null,
            val value: Double? = null,
            val text: String? = null,
        )

        /**
         * Departure and arrival times are ZonedDateTime, so the JSON reader needs an adapter that
         * produces that type.
         */
        data class Leg(
            val departureTime: ZonedDateTime? = null,
            val arrivalTime: ZonedDateTime? = null,
            val duration: Duration? = null,
            val startAddress: String = "",
            val endAddress: String = "",
            val startLocation: LatLng? = null,
            val endLocation: LatLng? = null,
            val steps: List<Step>? = null,
        )

        data class Step(
            val travelMode: TravelMode = TravelMode.UNKNOWN,
            val htmlInstructions: String = "",
            val duration: Duration? = null,
            val startLocation: LatLng? = null,
            val endLocation: LatLng? = null,
            val polyline: EncodedPolyline? = null,
            val transitDetails: TransitDetails? = null,
        )

        /**
         * numStops defaults to 0 when absent, so 0 alone does not show how many stops the ride
         * has.
         */
        data class TransitDetails(
            val line: Line? = null,
            val numStops: Int = 0,
            val departureStop: TransitStop? = null,
            val arrivalStop: TransitStop? = null,
        )

        /**
         * lineName is read from the JSON key "name", while shortName comes from its own key and
         * may be null.
         */
        data class Line(
            @SerializedName("name")
            val lineName: String? = null,
            val shortName: String? = null,
            val vehicle: Vehicle? = null,
        )

        data class Vehicle(val type: VehicleType? = null, val name: String? = null)

        data class TransitStop(val name: String? = null, val location: LatLng? = null)
    }
}
