/*
 * Builds and caches OkHttp clients that share one base interceptor chain and differ only in the
 * cookie, crumb and remote-preference interceptors added on top, and runs blocking GET requests
 * with them. Each public client property is created lazily on first access by its build function.
 * Every build function starts from createClientBuilder, so default headers, route logging and an
 * analytics interceptor (when Analytics2 supplies one) run before the extra interceptors. The
 * request helpers use the plain client unless another is passed.
 */
package app.network

import android.util.Pair
import app.analytics.Analytics2
import network.HttpRequestBuilder
import network.HttpClientHolder
import app.util3.sendLoyaltyPlantResultEvent
import interceptor.CookieInterceptor
import interceptor.CrumbInterceptor
import interceptor.DefaultHeadersInterceptor
import interceptor.RemotePreferenceInterceptor
import interceptor.RouteLogInterceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object HttpClientProvider {

    private fun createClientBuilder(): OkHttpClient.Builder {
        val builder = OkHttpClient.Builder()
            .addInterceptor(DefaultHeadersInterceptor())
            .addInterceptor(RouteLogInterceptor())

        // Analytics2 may return null; the chain then holds only the two default interceptors.
        val analyticsInterceptor = Analytics2.createInterceptor()
        if (analyticsInterceptor != null) {
            builder.addInterceptor(analyticsInterceptor)
        }
        return builder
    }

    private fun buildTrackedClient(): OkHttpClient {
        return createClientBuilder().addInterceptor(CookieInterceptor()).build()
    }

    private fun buildPlainClient(): OkHttpClient {
        return createClientBuilder().build()
    }

    private fun buildFullClient(): OkHttpClient {
        return createClientBuilder()
            .addInterceptor(CookieInterceptor())
            .addInterceptor(CrumbInterceptor())
            .addInterceptor(RemotePreferenceInterceptor())
            .build()
    }

    private fun buildAnalyticsClient(): OkHttpClient {
        // Passes logRequest as the cookie interceptor's onError callback, so each request handed
        // to it is sent as a result event.
        return createClientBuilder().addInterceptor(CookieInterceptor(onError = (::logRequest))).build()
    }

    private fun logRequest(request: Request) {
        sendLoyaltyPlantResultEvent(HttpClientHolder.buildRequestEvent(HttpRequestBuilder(), request))
    }

    @JvmStatic
    fun executeRequest(client: OkHttpClient = plainClient, url: String): Response {
        return executeRequestWithHeaders(client, url, null)
    }

    /**
     * Request.Builder.header replaces any earlier value with the same name, so a later duplicate
     * pair wins; a null list adds no headers.
     */
    fun executeRequestWithHeaders(client: OkHttpClient = plainClient, url: String, headers: List<Pair<String, String>>?): Response {
        val requestBuilder = Request.Builder().get().url(url)
        headers?.forEach { pair ->
            requestBuilder.header(pair.first, pair.second)
        }
        val request = requestBuilder.build()
        // execute() blocks the calling thread and throws IOException on network failure; the
        // caller owns the returned Response and must close it.
        return client.newCall(request).execute()
    }

    /**
     * lazy's default synchronized mode builds the client once, even when first accessed from
     * several threads.
     */
    val plainClient: OkHttpClient by lazy(::buildPlainClient)

    val trackedClient: OkHttpClient by lazy(::buildTrackedClient)

    val analyticsClient: OkHttpClient by lazy(::buildAnalyticsClient)

    val fullClient: OkHttpClient by lazy(::buildFullClient)
}
