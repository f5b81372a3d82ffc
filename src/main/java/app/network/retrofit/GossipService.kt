/*
 * Retrofit definition for the gossip suggestion endpoint.
 */
package app.network.retrofit

import com.quatador.mobile.client.android.abu.bus.model.GossipAPIData
import retrofit2.http.GET
import retrofit2.http.Query

interface GossipService {

    /**
     * The path fixes output and p2. The three parameters are added as command, nresults and p1.
     * The nullable return means callers must handle null as well as a failed Result.
     */
    @GET("sugg/gossip/gossip-tw-busapp/?output=sd1&p2=p,st")
    suspend fun fetchGossip(
            @Query("command") id: String,
            @Query("nresults") nresults: String,
            @Query("p1") regionId: String
    ): Result<GossipAPIData>?
}
