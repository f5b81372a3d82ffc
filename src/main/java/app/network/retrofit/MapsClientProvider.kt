/*
 * Builds a lazily created Directions API client whose Gson instance carries the Google Maps
 * services library's type adapters, so responses decode into that library's model types. Calls go
 * through the plain HTTP client and the default SafeCallAdapterFactory adapter. The base URL comes
 * from the maps.server.url system property when it is set, otherwise from the public Google Maps
 * host.
 */
package app.network.retrofit

import app.bus.api.DirectionsApi
import app.net.adapter.SafeCallAdapterFactory
import app.network.HttpClientProvider
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.maps.internal.DayOfWeekAdapter
import com.google.maps.internal.DistanceAdapter
import com.google.maps.internal.DurationAdapter
import com.google.maps.internal.EncodedPolylineInstanceCreator
import com.google.maps.internal.FareAdapter
import com.google.maps.internal.GeolocationResponseAdapter
import com.google.maps.internal.InstantAdapter
import com.google.maps.internal.LatLngAdapter
import com.google.maps.internal.LocalTimeAdapter
import com.google.maps.internal.PriceLevelAdapter
import com.google.maps.internal.SafeEnumAdapter
import com.google.maps.internal.ZonedDateTimeAdapter
import com.google.maps.GeolocationApi
import com.google.maps.model.AddressComponentType
import com.google.maps.model.AddressType
import com.google.maps.model.Distance
import com.google.maps.model.Duration
import com.google.maps.model.EncodedPolyline
import com.google.maps.model.Fare
import com.google.maps.model.LatLng
import com.google.maps.model.LocationType
import com.google.maps.model.PlaceDetails
import com.google.maps.model.PriceLevel
import com.google.maps.model.TravelMode
import com.google.maps.model.VehicleType
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalTime
import java.time.ZonedDateTime

object MapsClientProvider {
    /**
     * Lazy, so createClient runs on first access, after object initialization has set
     * MAPS_BASE_URL further down. An eager initializer here would run before that property is
     * assigned.
     */
    val client: DirectionsApi by lazy {
        createClient()
    }

    private fun createClient(): DirectionsApi {
        // Each registered adapter replaces Gson's reflective handling for its type. Each
        // SafeEnumAdapter is given a fallback constant for values it does not recognize: UNKNOWN
        // for most enums and OTHER for VehicleType. The field naming policy matches a Java field
        // such as travelMode to the JSON key travel_mode.
        val gson = GsonBuilder()
            .registerTypeAdapter(ZonedDateTime::class.java, ZonedDateTimeAdapter())
            .registerTypeAdapter(Distance::class.java, DistanceAdapter())
            .registerTypeAdapter(Duration::class.java, DurationAdapter())
            .registerTypeAdapter(Fare::class.java, FareAdapter())
            .registerTypeAdapter(LatLng::class.java, LatLngAdapter())
            .registerTypeAdapter(AddressComponentType::class.java,
                SafeEnumAdapter(AddressComponentType.UNKNOWN)
            )
            .registerTypeAdapter(AddressType::class.java,
                SafeEnumAdapter(AddressType.UNKNOWN)
            )
            .registerTypeAdapter(TravelMode::class.java,
                SafeEnumAdapter(TravelMode.UNKNOWN)
            )
            .registerTypeAdapter(LocationType::class.java,
                SafeEnumAdapter(LocationType.UNKNOWN)
            )
            .registerTypeAdapter(PlaceDetails.Review.AspectRating.RatingType::class.java,
                SafeEnumAdapter(PlaceDetails.Review.AspectRating.RatingType.UNKNOWN)
            )
            .registerTypeAdapter(VehicleType::class.java,
                SafeEnumAdapter(VehicleType.OTHER)
            )
            .registerTypeAdapter(DayOfWeek::class.java,
                DayOfWeekAdapter()
            )
            .registerTypeAdapter(PriceLevel::class.java,
                PriceLevelAdapter()
            )
            .registerTypeAdapter(Instant::class.java,
                InstantAdapter()
            )
            .registerTypeAdapter(LocalTime::class.java,
                LocalTimeAdapter()
            )
            .registerTypeAdapter(GeolocationApi.Response::class.java,
                GeolocationResponseAdapter()
            )
            .registerTypeAdapter(EncodedPolyline::class.java,
                EncodedPolylineInstanceCreator("")
            )
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create()

        // The Gson built above must be passed here; GsonConverterFactory.create() without it would
        // lack the adapters and the naming policy.
        return Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(SafeCallAdapterFactory.Factory())
            .client(HttpClientProvider.plainClient)
            .baseUrl(MAPS_BASE_URL)
            .build()
            .create(DirectionsApi::class.java)
    }

    /**
     * Read when the object initializes. A replacement host given through the system property must
     * end in a slash, or Retrofit rejects it as a base URL.
     */
    private var MAPS_BASE_URL = System.getProperty("maps.server.url") ?: "https://maps.googleapis.com/"
}
