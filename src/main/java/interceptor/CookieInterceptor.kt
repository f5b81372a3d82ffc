/*
 * Attaches the header read from the shared cookie store to each outgoing request before passing it
 * down the chain. If reading the store fails, the optional onError callback receives the original
 * request and the exception's stack trace is logged.
 */
package interceptor

import app.logging.AppLogger
import com.quatador.mobile.client.android.abu.bus.core.account.CookieStoreProvider
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class CookieInterceptor(
        private val onError: ((Request) -> Unit)? = null
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val cookie: String = CookieStoreProvider.getCookieHeader(
                object : CookieStoreProvider.ErrorCallback {
                    override fun handle(exception: Exception) {
                        this@CookieInterceptor.onError?.invoke(request)
                        AppLogger.error(
                                "CookieInterceptor",
                                "Got exp: ${AppLogger.stackTraceOf(exception)}"
                        )
                    }
                }
        )
        // An empty header becomes null, so addCookie leaves any existing Cookie header in place
        // rather than sending an empty one.
        return chain.proceed(
                request.newBuilder()
                        .addCookie(cookie.takeIf { it.isNotEmpty() })
                        .build()
        )
    }
}
