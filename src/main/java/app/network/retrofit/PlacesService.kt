/*
 * Declares places lookups for nearby locations, for locations passed by a named place, and for
 * directions between two points. Each requests gzip and returns a nullable Result.
 */
package app.network.retrofit

import app.model.Region2
import app.model.TheLocation
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path
import xmlconverter.Named

interface PlacesService {
    /**
     * Retrofit fills path segments by name, not by argument order. So getNearby(7, 121.5, 25.0,
     * locale) builds nearby/7/locale/121.5/25.0, with the locale ahead of lon and lat even though
     * it is the last argument.
     */
    @Named("nearby")
    @Headers("Accept-Encoding: gzip")
    @GET("api/v4/nearby/{key}/{locale}/{lon}/{lat}")
    suspend fun getNearby(
        @Path("key") key: Long,
        @Path("lon") lon: Double,
        @Path("lat") lat: Double,
        @Path("locale") locale: String
    ): Result<List<TheLocation>>?

    @Named("passby")
    @Headers("Accept-Encoding: gzip")
    @GET("api/v4/passby/{key}/{locale}/{name}/{lon}/{lat}")
    suspend fun getPassby(
        @Path("key") key: Long,
        @Path("lon") lon: Double,
        @Path("lat") lat: Double,
        @Path("name") name: String,
        @Path("locale") locale: String
    ): Result<List<TheLocation>>?

    @Headers("Accept-Encoding: gzip")
    @GET("api/v4/directions/{key}/{locale}/{lon0}/{lat0}/{lon1}/{lat1}")
    suspend fun getDirections(
        @Path("key") key: Long,
        @Path("lon0") longitude0: Double,
        @Path("lat0") latitude0: Double,
        @Path("lon1") longitude1: Double,
        @Path("lat1") latitude1: Double,
        @Path("locale") locale: String
    ): Result<List<Region2>>?
}
