/*
 * Lazily creates a single GossipService instance from Gson conversion, the safe call adapter, the
 * tracked HTTP client and the gossip base URL. The same instance is returned on every call.
 */
package app.network.retrofit

import app.bus.api.AppConfig
import app.net.adapter.SafeCallAdapterFactory
import app.network.HttpClientProvider
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object GossipServiceProvider {

    /**
     * The service is built on first access through getGossipService and reused after that.
     */
    private val service by lazy { buildService() }

    private fun buildService(): GossipService {
        val retrofit = Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(SafeCallAdapterFactory.Factory())
            .client(HttpClientProvider.trackedClient)
            .baseUrl(AppConfig.gossipBaseUrl)
            .build()

        return retrofit.create(GossipService::class.java)
    }

    fun getGossipService(): GossipService {
        return service
    }
}
