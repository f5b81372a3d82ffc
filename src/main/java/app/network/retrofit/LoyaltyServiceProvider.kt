/*
 * Builds the loyalty service on Gson and a SafeCallAdapterFactory adapter that is given a response
 * parser and an error callback. LoyaltyResponseParser turns error bodies into LoyaltyException
 * failures, and LoyaltyErrorCallback picks which analytics event to send based on the kind of
 * exception it receives. The default instance is created lazily, and buildService builds an
 * instance for any other base URL.
 */
package app.network.retrofit

import app.bus.api.AppConfig
import app.net.adapter.SafeCallAdapterFactory
import app.net.adapter.SafeCallAdapterFactory.ErrorCallback
import app.net.adapter.SafeCallAdapterFactory.ResponseHandler
import app.network.HttpClientProvider
import app.util3.sendLoyaltyPlantResultEvent
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.quatador.mobile.client.android.abu.bus.model.loyalty.LoyaltyError
import com.quatador.mobile.client.android.abu.bus.model.loyalty.LoyaltyException
import network.HttpClientHolder
import okhttp3.Request
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import network.HttpRequestBuilder

object LoyaltyServiceProvider {
    /**
     * Read once when the object initializes, before the lazy service is built.
     */
    private val BASE_URL = AppConfig.loyaltyBaseUrl

    private fun createDefaultService(): LoyaltyService {
        // A non-null bus.loyalty.url system property takes precedence over the configured loyalty
        // base URL.
        return buildService(System.getProperty("bus.loyalty.url") ?: BASE_URL)
    }

    fun buildService(baseUrl: String): LoyaltyService {
        return Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(
                SafeCallAdapterFactory.Factory(
                    errorCallback = LoyaltyErrorCallback(),
                    handler = LoyaltyResponseParser()
                )
            )
            .client(HttpClientProvider.analyticsClient)
            .baseUrl(baseUrl)
            .build()
            .create(LoyaltyService::class.java)
    }

    val service: LoyaltyService by lazy {
        createDefaultService()
    }

    internal class LoyaltyResponseParser : ResponseHandler {
        override fun <T> handleSuccessResponse(response: Response<T>): Result<T>? {
            return null
        }

        override fun <T> handleErrorResponse(response: Response<T>): Result<T>? {
            // A missing error body becomes an empty string, which Gson parses to null, so the
            // result is a LoyaltyException with an empty message and a null code. Malformed JSON
            // throws out of this method, since nothing here catches it.
            val loyaltyError = response.errorBody()?.string().run {
                val data = this ?: ""
                val loyalty = Gson().fromJson(data, LoyaltyError::class.java)
                loyalty
            }
            return Result.failure(
                LoyaltyException(
                    loyaltyError?.error?.message?.run { this } ?: "",
                    loyaltyError?.error?.code
                )
            )
        }
    }

    internal class LoyaltyErrorCallback internal constructor() : ErrorCallback {
        override fun onError(request: Request, errorCode: Int?, exception: Throwable) {
            // Handle loyalty errors
            if (exception is LoyaltyException) {
                // A LoyaltyException that arrives without an errorCode sends no event at all.
                if (errorCode != null) {
                    sendLoyaltyPlantResultEvent(
                        HttpClientHolder.loyaltyErrorEvent(
                            HttpRequestBuilder(),
                            request,
                            errorCode,
                            exception.errorMessage,
                            exception.errorCode
                        )
                    )
                }
            }
            // Handle Gson exceptions
            else if (exception is JsonParseException) {
                // Gson parse failures, including JsonSyntaxException as a subclass, get a
                // parse-error event that keeps the possibly null errorCode.
                val event = HttpClientHolder.parseErrorEvent(
                    HttpRequestBuilder(),
                    request,
                    errorCode,
                    exception
                )
                sendLoyaltyPlantResultEvent(event)
            }
            // Handle generic exceptions
            else {
                // Any other throwable, such as an I/O failure, is reported without the error code.
                val event = HttpClientHolder.genericErrorEvent(
                    HttpRequestBuilder(),
                    request,
                    exception
                )
                sendLoyaltyPlantResultEvent(event)
            }
        }
    }
}
