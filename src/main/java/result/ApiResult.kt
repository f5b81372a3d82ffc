package result

import comms.api.EventValue

/**
 * This class tries to model all the possible results of an API request in a standard fashion.
 */
sealed class ApiResult(private val retryable: Boolean) {

    /**
     * Defines when an API result is strictly retryable or not.
     */
    val isRetryable : Boolean
        get() = retryable

    /**
     * Represents the empty result.
     */
    object Empty : ApiResult(false)

    /**
     * Represents a successful response.
     */
    object Success : ApiResult(false)

    /**
     * Represents an error response with the given status code; only 5xx codes are retryable.
     */
    data class Failure(val code: Int) : ApiResult(500 <= code && code < 600)

    /**
     * Represents any unknown or undefined response code.
     */
    data class Other(val code: Int) : ApiResult(false)

    /**
     * Represents a failed request [exception] with potential to be retried.
     */
    data class Incomplete(val exception: Throwable, val retry: Boolean) : ApiResult(retry)

    /**
     * Represents when a payload is of excessive size.
     */
    object PayloadTooLarge : ApiResult(false)

    /**
     * Represents when we have been throttled due to too many api requests.
     */
    data class TooManyRequests(val endpoint: EventValue, val retryAfter: Long?) : ApiResult(true)

    companion object Factory {
        /**
         * Covers both 4xx and 5xx. Failure is retryable only for 500..599, so 404 is final and 503
         * can be retried.
         */
        private val clientErrorRange = 400..599

        fun fromResponse(
            endpoint: EventValue,
            statusCode: Int?,
            headersProvider: () -> Map<String, String>,
            e: Throwable?
        ): ApiResult {
            // Exact codes are matched before the range, so 413 and 429 never become Failure. Only
            // 200 is Success, so 204 becomes Other.
            return when (statusCode) {
                // No status code means no response arrived, and this is treated as retryable.
                null -> Incomplete(e ?: IllegalStateException("Unknown execution error"), true)
                200 -> Success
                413 -> PayloadTooLarge
                // Headers are read only here. A missing or non-numeric Retry-After gives null.
                429 -> TooManyRequests(endpoint, headersProvider()["Retry-After"]?.toLongOrNull())
                in clientErrorRange -> Failure(statusCode)
                else ->
                    Other(statusCode)
            }
        }
    }
}
