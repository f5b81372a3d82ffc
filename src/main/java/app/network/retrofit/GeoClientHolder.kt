/*
 * Builds one Retrofit client for the bus tracker API. It decodes responses with the XML converter,
 * sends requests through the tracked HTTP client, and is created on the first access of client and
 * reused afterward.
 */
package app.network.retrofit

import app.bus.api.AppConfig
import app.bus.api.BusTrackerApi
import app.net.adapter.SafeCallAdapterFactory
import app.network.HttpClientProvider
import retrofit2.Retrofit
import xmlconverter.XmlResponseConverterFactory

object GeoClientHolder {
    private fun createClient(): BusTrackerApi {
        return Retrofit.Builder()
            .addConverterFactory(XmlResponseConverterFactory.create())
            .addCallAdapterFactory(SafeCallAdapterFactory.Factory())
            .client(HttpClientProvider.trackedClient)
            .baseUrl(AppConfig.trackerBaseUrl)
            .build()
            .create(BusTrackerApi::class.java)
    }

    val client: BusTrackerApi by lazy {
        createClient()
    }
}
