/*
 * Works on a copy of each request made with newBuilder, so the original is left as it is, and
 * sends the copy down the chain.
 */
package interceptor

import android.os.Build
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the headers every app request carries, unless the request already sets them.
 */
class DefaultHeadersInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
        if (request.header("User-Agent") == null) {
            // Carries the OS release and the device model.
            builder.header("User-Agent", "Bus Android/${Build.VERSION.RELEASE} (${Build.MODEL})")
        }
        if (request.header("Accept-Language") == null) {
            // The language tag of the default locale at send time, such as en-US.
            builder.header("Accept-Language", Locale.getDefault().toLanguageTag())
        }
        return chain.proceed(builder.build())
    }
}
