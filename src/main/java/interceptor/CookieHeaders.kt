/*
 * Swaps in one Cookie header on a request builder; null changes nothing.
 */
package interceptor

import okhttp3.Request

fun Request.Builder.addCookie(cookie: String?) = apply {
    cookie?.let {
        removeHeader("Cookie")
        addHeader("Cookie", it)
    }
}
