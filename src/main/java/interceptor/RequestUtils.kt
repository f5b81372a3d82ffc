/*
 * Request helpers: one checks for body-changing HTTP methods, and the other rewrites the URL to
 * set or replace its crumb query parameter.
 */
package interceptor

import okhttp3.HttpUrl
import okhttp3.Request
import java.util.Locale

val Request.isMutating
    get() = when (method.lowercase(Locale.US)) {
        "delete", "post", "put", "patch" -> true
        else -> false
    }

fun Request.withCrumb(crumb: String): HttpUrl {
    return url.newBuilder()
            .setQueryParameter("crumb", crumb)
            .build()
}
