package app.network.retrofit

import com.quatador.mobile.client.android.abu.bus.model.GossipAPIData
import retrofit2.http.GET as f_2
import retrofit2.http.Query as t_2

interface GossipService {

    /**
     * Output and p2 are fixed in the path; the other three come from callers as strings.
     */
    @f_2("sugg/gossip/gossip-tw-busapp/?output=sd1&p2=p,st")
    suspend fun fetchGossip(
            @t_2("command") id: String,
            @t_2("nresults") nresults: String,
            @t_2("p1") regionId: String
    ): Result<GossipAPIData>?
}
