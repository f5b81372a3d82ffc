/*
 * Holds app-wide defaults for building JsonHttpClient instances. init records the default user
 * agent, cookie provider and network interceptors once, and also initializes JsonHttpClient.
 * create then combines those defaults with per-call options for one host. Calling create before
 * init throws AppError.
 */
package app.network2

import android.content.Context
import android.text.TextUtils
import errors.AppError
import java.net.HttpCookie
import okhttp3.Interceptor

object JsonHttpClientFactory {
    private var interceptors: List<Interceptor>? = null
    private var initialized = false
    private lateinit var defaultUserAgent: String
    private lateinit var cookieProvider: () -> List<HttpCookie>

    @JvmStatic
    fun init(
        context: Context,
        defaultUserAgent: String,
        cookieProvider: () -> (List<HttpCookie>),
        interceptors1: List<Interceptor>?
    ) {
        // This runs on every call, before the initialized check; JsonHttpClient.init itself
        // returns early after the first call.
        JsonHttpClient.init(context)
        if (initialized) {
            return
        }
        this.cookieProvider = cookieProvider
        interceptors = interceptors1
        this.defaultUserAgent = defaultUserAgent
        initialized = true
    }

    @JvmStatic
    fun create(
        host: String,
        withCookies: Boolean = false,
        tag: String? = null,
        trustAllHosts: Boolean = false,
        userAgent: String? = null
    ): JsonHttpClient {

        if (!initialized) {
            throw AppError("JsonHttpClientFactory is not initialized")
        }

        val builder = JsonHttpClient.JsonHttpClientBuilder(host)
            .setTrustAllHosts(trustAllHosts)
        builder.setUserAgent(buildUserAgent(userAgent))

        // The shared cookie provider is attached only when the caller asks for cookies.
        if (withCookies) {
            builder.setCookieProvider(cookieProvider)
        }
        if (tag != null) {
            builder.setTag(tag)
        }
        // Every client gets the same network interceptors given to init.
        interceptors?.let {
            builder.setNetworkInterceptors(it)
        }
        return builder.build()
    }

    /**
     * The caller's agent comes first, followed by "; ". For example, "A/1" with default "B" gives
     * "A/1; B". A null or empty ua yields the default alone.
     */
    private fun buildUserAgent(ua: String?): String {
        val builder = StringBuilder()
        if (!TextUtils.isEmpty(ua)) {
            builder.append(ua)
            builder.append("; ")
        }
        builder.append(defaultUserAgent)
        return builder.toString()
    }

}
