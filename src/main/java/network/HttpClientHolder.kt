/*
 * Every function but buildAppInfoEvent sets type, category, code, url and the lower-cased method
 * through one private helper. Each then adds extras with put, which skips null values. All of them
 * return the same builder, so callers can chain more puts before calling toMap().
 */
package network

import okhttp3.Request
import transit.raw.RawStopEstimation

/**
 * Fills a [HttpRequestBuilder] with the fields each kind of request event reports.
 */
object HttpClientHolder {
    /**
     * A null code clears any earlier code, so toMap leaves it out. Fields set earlier are
     * overwritten, and a method of "GET" becomes "get".
     */
    private fun HttpRequestBuilder.request(type: String, category: String, code: Int?, url: String, method: String) = apply {
        this.type = type
        this.category = category
        this.code = code?.toString()
        this.url = url
        this.method = method.lowercase()
    }

    fun createErrorEvent(builder: HttpRequestBuilder, code: Int, url: String, method: String) =
        builder.request("error", "api", code, url, method)

    /**
     * The latency goes in as an extra under "latency", as its decimal string.
     */
    fun createSuccessEvent(builder: HttpRequestBuilder, code: Int, url: String, method: String, latency: Long) =
        builder.request("success", "api", code, url, method).put("latency", latency)

    /**
     * Records an error in the preference category; the code may be null.
     */
    fun execute(builder: HttpRequestBuilder, code: Int?, url: String, method: String) =
        builder.request("error", "preference", code, url, method)

    fun preferenceErrorEvent(builder: HttpRequestBuilder, code: Int, url: String, method: String, errorCode: Any?) =
        builder.request("error", "preference", code, url, method).put("error_code", errorCode)

    fun preferenceFailureEvent(builder: HttpRequestBuilder, code: Int?, url: String, method: String) =
        builder.request("failure", "preference", code, url, method)

    fun loyaltyErrorEvent(builder: HttpRequestBuilder, request: Request, code: Int, message: String?, errorCode: Any?) =
        builder.request("error", "loyalty", code, request.url.toString(), request.method)
            .put("error_message", message)
            .put("error_code", errorCode)

    fun parseErrorEvent(builder: HttpRequestBuilder, request: Request, code: Int?, exception: Throwable) =
        builder.request("parse_error", "loyalty", code, request.url.toString(), request.method)
            .put("error_message", exception.message)

    fun genericErrorEvent(builder: HttpRequestBuilder, request: Request, exception: Throwable) =
        builder.request("error", "loyalty", null, request.url.toString(), request.method)
            .put("error_message", exception.message ?: exception.javaClass.simpleName)

    fun buildRequestEvent(builder: HttpRequestBuilder, request: Request) =
        builder.request("cookie_error", "loyalty", null, request.url.toString(), request.method)

    /**
     * Sets only type, category and three extras, so code, url and method keep whatever the builder
     * already held, and a null stop message is left out.
     */
    fun buildAppInfoEvent(builder: HttpRequestBuilder, routeKey: Int, stop: RawStopEstimation) = builder.apply {
        type = "not_departed"
        category = "estimation"
        put("route_key", routeKey)
        put("stop_id", stop.stopId)
        put("message", stop.message)
    }
}
