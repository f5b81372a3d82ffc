/*
 * Declares transit endpoints for bike stations, train schedules, live train delays, bus details
 * and route stop estimations. All except getBus are suspend calls returning a nullable Result;
 * getBus returns a Call that the caller must execute. The leading slash on the bus path resolves
 * from the host root and drops any path in the base URL, unlike the relative paths.
 */
package app.network.retrofit

import android.util.SparseArray
import app.model.Bus
import app.model.BikeStation
import com.quatador.mobile.client.android.abu.bus.model.train.TrainDelayInfo
import com.quatador.mobile.client.android.abu.bus.model.train.TrainSchedule
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import transit.raw.RawStopEstimation

interface TransitService {
    /**
     * bikeXML fills a single path segment under busserver; Retrofit percent-encodes any slash in
     * it, so the value cannot span several segments.
     */
    @GET("busserver/{bikeXML}")
    suspend fun getBike(@Path("bikeXML") bikeXML: String): Result<List<BikeStation>>?

    @GET("api/tra/from/{fromStationId}/to/{toStationId}")
    suspend fun getTraSchedule(@Path("fromStationId") fromStationID: String,
                               @Path("toStationId") toStationID: String,
                               @Query("startDatetime") startDateTime: String,
                               @Query("endDatetime") endDatetime: String,
                               @Query("top") limit: Int,
                               @Query("skip") skip: Int,
                               @Query("datetimeTarget") datetimeTarget: String): Result<TrainSchedule>?

    @GET("/api/bus/{busId}")
    fun getBus(@Path("busId") id: String): Call<Result<Bus>>

    @GET("api/route/{routeKey}")
    suspend fun getRoute(@Path("routeKey") routeKey: Int): Result<SparseArray<RawStopEstimation>>?

    @GET("api/tra/liveboard")
    suspend fun getLiveboard(@Query("trainNos") ids: String): Result<List<TrainDelayInfo>>?
}
