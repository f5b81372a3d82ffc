/*
 * Builds one FeedbackApi Retrofit service the first time it is needed and returns that same
 * instance afterward. It uses Gson conversion, the safe call adapter and the full HTTP client,
 * with the feedback base URL.
 */
package app.network.retrofit

import app.bus.api.AppConfig
import app.bus.api.FeedbackApi
import app.net.adapter.SafeCallAdapterFactory
import app.network.HttpClientProvider
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiServiceProvider {

    /**
     * The lazy delegate builds the service once, on the first getService call, with Kotlin's
     * default synchronized lazy. JvmName renames the generated getter so it does not collide with
     * getService.
     */
    @get:JvmName("lazyService")
    private val service by lazy { buildService() }

    private fun buildService(): FeedbackApi {
        val retrofit = Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(SafeCallAdapterFactory.Factory())
            .client(HttpClientProvider.fullClient)
            .baseUrl(AppConfig.feedbackBaseUrl)
            .build()

        return retrofit.create(FeedbackApi::class.java)
    }

    fun getService(): FeedbackApi {
        return service
    }
}
