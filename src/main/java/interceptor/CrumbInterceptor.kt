/*
 * Adds a crumb query parameter to delete, post, put and patch requests, replacing any existing
 * value. Other methods pass through unchanged.
 */
package interceptor

import app.bus.api.CrumbProvider
import okhttp3.Interceptor
import okhttp3.Response

class CrumbInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        if (request.isMutating) {
            request = request.newBuilder()
                    .url(request.withCrumb(crumb = CrumbProvider.getCrumbSynchronously()))
                    .build()
        }

        return chain.proceed(request)
    }
}
