/*
 * Retrofit declaration of the Google Maps Directions request, which returns a DirectionResponse.
 */
package app.bus.api

import com.google.maps.model.TransitRoutingPreference
import com.google.maps.model.TravelMode
import com.quatador.mobile.client.android.abu.bus.model.DirectionResponse
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

interface DirectionsApi {

    /**
     * Parameters marked encoded = true are sent exactly as given, so the caller must escape
     * origin, destination and transit_mode itself. A null routing preference leaves its query
     * parameter out. The two headers carry the app's package and certificate fingerprint, which
     * Google uses for Android-restricted API keys.
     */
    @GET("/maps/api/directions/json")
    suspend fun getDirections(
        @Query("origin", encoded = true) origin: String,
        @Query("destination", encoded = true) destination: String,
        @Query("mode") travelMode: TravelMode,
        @Query("transit_mode", encoded = true) transitMode: String,
        @Query("region") region: String,
        @Query("language") language: String,
        @Query("alternatives") alternatives: Boolean,
        @Query("key") key: String,
        @Query("departure_time") departureTime: String,
        @Query("transit_routing_preference") transitRoutingPreference: TransitRoutingPreference?,
        @Header("X-Android-Cert") certSha1: String,
        @Header("X-Android-Package") packageName: String
    ): Result<DirectionResponse>?
}
