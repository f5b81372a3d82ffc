/*
 * Retrofit declarations for the bus tracker files, where path placeholders build the file names.
 * For example, getTrainInfo("123", "en") requests bustracker/trains/info/123_en.xml.
 */
package app.bus.api

import app.data.xml.PolylineXmlHandler.PathPolyline
import app.model.Route
import app.model.TripRegion
import app.train.TrainInfo
import retrofit2.http.GET
import retrofit2.http.Path

interface BusTrackerApi {
    /**
     * Relative paths resolve under the base URL's path, while the two paths that start with "/"
     * resolve from the host root and ignore that path.
     */
    @GET("bustracker/data/taiwantrip_{lang}.xml")
    suspend fun getTripRegions(
        @Path("lang") lang: String,
    ): Result<List<TripRegion>>?

    @GET("bustracker/trains/info/{trainId}_{lang}.xml")
    suspend fun getTrainInfo(
        @Path("trainId") trainId: String,
        @Path("lang") lang: String,
    ): Result<TrainInfo>?

    @GET("/bustracker/routes/{routeKey}_{locale}.dat")
    suspend fun getRoute(
        @Path("routeKey") routeKey: Int,
        @Path("locale") locale: String,
    ): Result<Route>?

    @GET("/bustracker/line/{routeKey}.line")
    suspend fun getRouteLine(
        @Path("routeKey") routeKey: Int,
    ): Result<List<PathPolyline>>?
}
