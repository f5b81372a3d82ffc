/*
 * Builds the preference group API client on Gson, the full HTTP client and a
 * SafeCallAdapterFactory adapter that is given a response parser and an error callback.
 * PreferenceResponseParser turns each error response into a PreferenceException failure, and
 * PreferenceErrorCallback reports failures as preference events with the crumb query parameter
 * stripped from the URL. client is created lazily from the configured base URL, while buildClient
 * accepts any base URL.
 */
package app.network.retrofit

import app.bus.api.AppConfig
import app.bus.api.PreferenceGroupApi
import app.net.adapter.SafeCallAdapterFactory
import app.net.adapter.SafeCallAdapterFactory.ErrorCallback
import app.net.adapter.SafeCallAdapterFactory.ResponseHandler
import app.network.HttpClientProvider
import app.util3.sendPreferenceResultEvent
import com.google.gson.Gson
import com.quatador.mobile.client.android.abu.bus.model.preference.Error
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import network.HttpClientHolder
import okhttp3.HttpUrl
import okhttp3.Request
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import network.HttpRequestBuilder

object PreferenceClientProvider {
    /**
     * Copied once at object initialization, so client keeps this URL even if the configured value
     * changes later.
     */
    private val BASE_URL: String = AppConfig.preferenceBaseUrl

    private fun createClient(): PreferenceGroupApi {
        return buildClient(BASE_URL)
    }

    fun buildClient(baseUrl: String): PreferenceGroupApi {
        return Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(
                SafeCallAdapterFactory.Factory(
                    errorCallback = PreferenceErrorCallback(),
                    handler = PreferenceResponseParser()
                )
            )
            .client(HttpClientProvider.fullClient)
            .baseUrl(baseUrl)
            .build()
            .create(PreferenceGroupApi::class.java)
    }

    val client: PreferenceGroupApi by lazy {
        createClient()
    }

    class PreferenceErrorCallback: ErrorCallback {
        override fun onError(request: Request, errorCode: Int?, exception: Throwable) {
            // The URL is reported without crumb parameters, so a query such as crumb=abc&page=2 is
            // sent as page=2.
            val url = stripCrumb(request)
            val prefException = exception as? PreferenceException
            val prefError = prefException?.error
            // A coded event needs both an errorCode and a parsed preference error. Every other
            // case, including exceptions that are not PreferenceException, sends a failure event
            // with the possibly null errorCode.
            if (errorCode != null && prefError != null) {
                val errEvent = HttpClientHolder.preferenceErrorEvent(
                    HttpRequestBuilder(),
                    errorCode,
                    url.toString(),
                    request.method,
                    prefError.code
                )
                sendPreferenceResultEvent(errEvent)
            } else {
                val errEvent = HttpClientHolder.preferenceFailureEvent(
                    HttpRequestBuilder(),
                    errorCode,
                    url.toString(),
                    request.method
                )
                sendPreferenceResultEvent(errEvent)
            }
        }
    }

    private fun stripCrumb(request: Request): HttpUrl {
        // Drops every crumb occurrence, not only the first, and leaves the other query parameters
        // in place.
        return request.url.newBuilder()
            .removeAllQueryParameters("crumb").build()
    }

    internal class PreferenceResponseParser : ResponseHandler {
        override fun <T> handleSuccessResponse(response: Response<T>): Result<T>? {
            return null
        }

        override fun <T> handleErrorResponse(response: Response<T>): Result<T>? {
            val data = response.errorBody()?.string()
            // Any parsing exception, such as one from malformed JSON, is swallowed here so the
            // fallback below still returns a failure.
            val error = try {
                Gson().fromJson(data, Error::class.java)
            } catch (e: Exception) {
                null
            }
            // A body whose error object has a code yields that code with its message, or an empty
            // message if it has none. A body without a code, a missing body or unparseable text
            // yields ParseFail, with the raw body text as the message.
            return if (error != null && error.error?.code != null) {
                Result.failure(
                    PreferenceException(error.error.message ?: "", error.error.code)
                )
            } else {
                Result.failure(
                    PreferenceException(
                        data ?: "",
                        ErrorCode.ParseFail
                    )
                )
            }
        }
    }
}
