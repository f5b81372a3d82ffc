package app.network.retrofit

import app.bus.api.AppConfig
import app.bus.api.FeedbackApi
import app.net.adapter.SafeCallAdapterFactory
import app.network.HttpClientProvider
import bh.G_2
import ch.a_2

object ApiServiceProvider {

    /**
     * Built once, on first use, and shared. This service uses the full client instead of the
     * tracked one.
     */
    private val service by lazy { buildService() }

    private fun buildService(): FeedbackApi {
        val retrofit = G_2.b_2()
            .b(a_2.f())
            .a(SafeCallAdapterFactory.Factory())
            .g(HttpClientProvider.getFullClient())
            .c(AppConfig.feedbackBaseUrl)
            .e()

        return retrofit.b(FeedbackApi::class.java)
    }

    fun getService(): FeedbackApi {
        return service
    }
}
