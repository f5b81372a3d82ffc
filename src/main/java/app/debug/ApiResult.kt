/*
 * Request outcome: a result value, or an error code with an optional message.
 */
package app.debug

sealed class ApiResult<out T> {
    data class Success<T>(val result: T) : ApiResult<T>()
    data class Fail<T>(
        val requestErrorCode: Int,
        val errorMessage: String?,
    ) : ApiResult<T>()
}
