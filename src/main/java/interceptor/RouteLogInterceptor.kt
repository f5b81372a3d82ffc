/*
 * Times each request through the rest of the chain. For URLs under the route API of the configured
 * base URL, it sends an error event for unsuccessful responses or a duration event with the
 * latency for successful ones. Any exception while building or sending an event is reported and
 * swallowed, so the original response is returned unchanged either way.
 */
package interceptor

import network.HttpClientHolder
import app.bus.api.AppConfig
import app.report.ErrorReporter
import app.util3.sendEstimationApiDurationEvent
import app.util3.sendEstimationApiErrorEvent
import okhttp3.Interceptor
import okhttp3.Response
import network.HttpRequestBuilder as TrackingEventBuilder

class RouteLogInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val startTime = System.currentTimeMillis()

        val originalResponse = chain.proceed(originalRequest)
        // Measures from before proceed until the response headers arrive, so the time spent
        // reading the body afterwards is not included.
        val latency = System.currentTimeMillis() - startTime

        try {
            val requestUrl = originalRequest.url.toString()
            if (!requestUrl.startsWith("${AppConfig.baseUrl}api/route/")) return originalResponse

            if (!originalResponse.isSuccessful) {
                sendEstimationApiErrorEvent(
                    HttpClientHolder.createErrorEvent(
                        TrackingEventBuilder(),
                        originalResponse.code,
                        requestUrl,
                        originalRequest.method
                    )
                )
            } else {
                sendEstimationApiDurationEvent(
                    HttpClientHolder.createSuccessEvent(
                        TrackingEventBuilder(),
                        originalResponse.code,
                        requestUrl,
                        originalRequest.method,
                        latency
                    )
                )
            }
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }

        return originalResponse
    }
}
