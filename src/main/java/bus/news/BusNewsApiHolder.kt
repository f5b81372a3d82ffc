/*
 * Builds the BreakingNewsApi Retrofit service lazily on the first getService call and reuses it
 * after that. The Gson converter, SafeCallAdapterFactory and tracked HTTP client decide how
 * requests are sent and how responses are parsed and wrapped.
 */
package bus.news

import app.bus.api.AppConfig
import app.network.HttpClientProvider
import app.net.adapter.SafeCallAdapterFactory
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object BusNewsApiHolder {
    private val service = lazy {
        createService()
    }

    fun getService() = service.value

    private fun createService(): BreakingNewsApi {
        return Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(SafeCallAdapterFactory.Factory())
            .client(HttpClientProvider.trackedClient)
            .baseUrl(System.getProperty("bus.news.url") ?: AppConfig.getEndpointL())
            .build().create(BreakingNewsApi::class.java)
    }


}
