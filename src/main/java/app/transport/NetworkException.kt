/*
 * IOException carrying a response code, which is either an HTTP status or one of the NETWORK_*
 * constants below, plus a response body that defaults to empty and an error type that defaults to
 * 0. Each constructor sets only the fields it receives.
 */
package app.transport

import java.io.IOException

class NetworkException : IOException {
    val responseCode: Int

    private var responseBody = ""
    private var errorType = 0

    constructor(responseCode: Int, message: String?, responseBody: String?) : super(message) {
        this.responseBody = responseBody ?: ""
        this.responseCode = responseCode
    }

    constructor(responseCode: Int, message: String?, errorType: Int) : super(message) {
        this.responseCode = responseCode
        this.errorType = errorType
    }

    constructor(responseCode: Int, message: String?) : super(message) {
        this.responseCode = responseCode
    }

    /**
     * A null message is skipped; code 404, message "x" and body "y" give "x, response code: 404,
     * response body: y, error type: 0".
     */
    override fun toString(): String {
        val builder = StringBuilder()
        message?.let { message -> builder.append("$message, ") }
        builder.append("response code: $responseCode, ")
        builder.append("response body: $responseBody")
        builder.append(", error type: $errorType")
        return builder.toString()
    }

    companion object {
        const val NETWORK_AVAILABLE = 1
        const val NETWORK_UNAVAILABLE = 2
        const val NETWORK_SSL = 3
        const val NETWORK_TIMEOUT = 4
    }
}
