/*
 * Declares a saved-query call that checks whether the current region is blocked. It returns the
 * raw Response.
 */
package app.bus.api

import com.quatador.mobile.client.android.abu.bus.model.Region
import retrofit2.Response
import retrofit2.http.GET

interface RegionApi {

    @GET("/api/v1/gql/saved_query?namespace=utility&version=v1&id=region-block-check")
    suspend fun checkRegionBlock(): Response<Region>
}
