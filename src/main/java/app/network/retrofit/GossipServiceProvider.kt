package app.network.retrofit

import app.bus.api.AppConfig
import app.net.adapter.SafeCallAdapterFactory
import app.network.HttpClientProvider
import bh.G_2
import ch.a_2

/**
 * Builds the service once, on first call, and reuses it; Kotlin's lazy makes that first build
 * thread-safe.
 */
object GossipServiceProvider {

    private val service by lazy { buildService() }

    private fun buildService(): GossipService {
        val retrofit = G_2.b_2()
            .b(a_2.f())
            .a(SafeCallAdapterFactory.Factory())
            .g(HttpClientProvider.trackedClient)
            .c(AppConfig.gossipBaseUrl)
            .e()

        return retrofit.b(GossipService::class.java)
    }

    fun getGossipService(): GossipService {
        return service
    }
}
