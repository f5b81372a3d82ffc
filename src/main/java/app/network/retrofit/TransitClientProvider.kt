/*
 * Creates the transit service on demand and caches both the Retrofit instance and the service, so
 * each getTransitService call after the first returns the same object. The Retrofit setup offers
 * types to the XML converter before Gson, and ResponseUnwrapper handles successful responses.
 */
package app.network.retrofit

import app.bus.api.AppConfig
import app.net.adapter.SafeCallAdapterFactory
import app.net.adapter.SafeCallAdapterFactory.ResponseHandler
import app.network.HttpClientProvider
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import xmlconverter.XmlResponseConverterFactory

object TransitClientProvider {
    private var retrofit: Retrofit? = null
    private var cachedTransitService: TransitService? = null

    private fun createRetrofit(): Retrofit {
        if (retrofit == null) {
            // Retrofit asks converter factories in the order they were added, so the XML factory
            // gets first choice of every type and Gson only gets the types it declines.
            retrofit = Retrofit.Builder()
                .addConverterFactory(XmlResponseConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(
                    SafeCallAdapterFactory.Factory(
                        handler = ResponseUnwrapper()
                    )
                )
                .client(HttpClientProvider.plainClient)
                .baseUrl(AppConfig.transitBaseUrl)
                .build()
        }
        return retrofit!!
    }

    internal class ResponseUnwrapper : ResponseHandler {
        override fun <T> handleErrorResponse(response: Response<T>): Result<T>? {
            return null
        }

        override fun <T> handleSuccessResponse(response: Response<T>): Result<T>? {
            // A successful response with a null body, such as a 204, becomes a failure wrapping
            // HttpException rather than a success holding null.
            return response.body()?.let {
                Result.success(it)
            } ?: run {
                Result.failure(HttpException(response))
            }
        }
    }

    fun getTransitService(): TransitService {
        val retrofitInstance = createRetrofit()
        if (cachedTransitService == null) {
            cachedTransitService = retrofitInstance.create(TransitService::class.java)
        }
        return cachedTransitService!!
    }
}
