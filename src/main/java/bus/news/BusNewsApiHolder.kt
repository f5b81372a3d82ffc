package bus.news

import app.bus.api.AppConfig
import app.network.HttpClientProvider
import app.net.adapter.SafeCallAdapterFactory
import retrofit2.Retrofit

object BusNewsApiHolder {
    /**
     * Built on the first getService call and reused afterwards. Lazy's default mode synchronizes
     * that first creation across threads.
     */
    private val service = lazy {
        createService()
    }

    fun getService() = service.value

    private fun createService(): BreakingNewsApi {
        return Retrofit.Builder()
            .addConverterFactory(ch.a_2.f())
            .addCallAdapterFactory(SafeCallAdapterFactory.Factory())
            .client(HttpClientProvider.getTrackedClient())
            .baseUrl(AppConfig.getEndpointL())
            .build().create(BreakingNewsApi::class.java)
    }


}
