/*
 * Builds the places service once, on the first access of client, using the XML converter, the
 * default SafeCallAdapterFactory adapter and the plain HTTP client against the configured places
 * base URL. Later accesses return the same instance.
 */
package app.network.retrofit

import app.bus.api.AppConfig
import app.net.adapter.SafeCallAdapterFactory
import app.network.HttpClientProvider
import retrofit2.Retrofit
import xmlconverter.XmlResponseConverterFactory

object PlacesClientHolder {
    private fun createClient(): PlacesService {
        return Retrofit.Builder()
            .addConverterFactory(XmlResponseConverterFactory.create())
            .addCallAdapterFactory(SafeCallAdapterFactory.Factory())
            .client(HttpClientProvider.plainClient)
            .baseUrl(AppConfig.placesBaseUrl)
            .build()
            .create(PlacesService::class.java)
    }

    val client: PlacesService by lazy {
        createClient()
    }
}
