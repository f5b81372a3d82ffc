/*
 * Sends the request and returns successful responses as they are. A failed groups HEAD request
 * that carries the uploaded header is rewritten to status 200. Other failures have their body
 * parsed into Error, and parse failures become a ParseFail error. Cookie and auth errors get a
 * fresh cookie and crumb, crumb errors get only a new crumb, and the request is retried once. Any
 * failure that is not retried is returned with the re-serialised error as both its body and its
 * status message.
 */
package interceptor

import app.bus.api.BusPreferenceClient
import app.bus.api.CrumbProvider
import app.bus.api.CrumbSource
import com.google.gson.Gson
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2
import com.quatador.mobile.client.android.abu.bus.core.account.CookieStoreProvider
import com.quatador.mobile.client.android.abu.bus.model.preference.Error
import com.quatador.mobile.client.android.abu.bus.model.preference.Error.ErrorBody
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import context.ApplicationContextRegistry
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class RemotePreferenceInterceptor(
        private val cookieProvider: CookieProvider = CookieProvider.Default(),
        private val crumbProvider: CrumbSource = CrumbProvider
) : Interceptor {
    interface CookieProvider {
        suspend fun getCookie(): String?

        class Default : CookieProvider {
            // Refreshes the account cookies, then reads the header. A failure in either step, or
            // an empty header, yields null, so the retry keeps the request's existing Cookie
            // header.
            override suspend fun getCookie(): String? {
                return try {
                    AccountManager2.getInstance(ApplicationContextRegistry.getApplicationContext())
                            .refreshCookies()

                    try {
                        CookieStoreProvider.getCookieHeader().takeIf { it.isNotEmpty() }
                    } catch (e: Exception) {
                        null
                    }
                } catch (e: Exception) {
                    null
                }
            }
        }
    }

    private val gson: Gson by lazy {
        Gson()
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        if (response.isSuccessful) return response
        if (with(BusPreferenceClient) { request.isGroupsHeadRequest() && response.hasUploadedHeader() }) {
            // Treated as success when the uploaded header is present
            return response.newBuilder()
                    .code(200)
                    .build()
        }

        // Gson returns null for a null or empty body, and the elvis below maps that to a ParseFail
        // error with an empty message.
        val errorResponse = try {
            // Reading the body consumes it, which is why the error is re-serialised into a new
            // body further down instead of reusing the original.
            gson.fromJson(response.body?.string(), Error::class.java)
        } catch (ex: Exception) {
            Error(ErrorBody(ErrorCode.ParseFail, ex.toString()))
        } ?: Error(ErrorBody(ErrorCode.ParseFail, ""))

        val retryRequest = when (errorResponse.error?.code) {
            ErrorCode.CookieInvalid,
            ErrorCode.AuthInternalFailure,
            ErrorCode.CannotGetCrumbFromCookie -> {
                // runBlocking holds the OkHttp thread until the cookie refresh finishes, and the
                // cookie is obtained before the crumb is fetched.
                val cookie = runBlocking { cookieProvider.getCookie() }

                request.withCrumb(crumb = crumbProvider.getCrumbSynchronously())
                        .let {
                            request.newBuilder()
                                    .addCookie(cookie)
                                    .url(it)
                                    .build()
                        }
            }
            ErrorCode.CrumbInvalid -> {
                request.withCrumb(crumb = crumbProvider.getCrumbSynchronously())
                        .let { request.newBuilder().url(it).build() }
            }
            else -> null
        }

        return retryRequest?.let { chain.proceed(it) }
                ?: run {
                    val body = gson.toJson(errorResponse)
                    return response.newBuilder()
                            .body(body.toResponseBody(response.body?.contentType()))
                            .message(body)
                            .build()
                }
    }
}
