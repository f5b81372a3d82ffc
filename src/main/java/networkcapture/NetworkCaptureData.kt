/*
 * Holds captured request and response headers and bodies plus an optional capture error message,
 * and a missing body reports a size of 0.
 */
package networkcapture

data class NetworkCaptureData(
    val requestHeaders: Map<String, String>?,
    val requestQueryParams: String?,
    val capturedRequestBody: ByteArray?,
    val responseHeaders: Map<String, String>?,
    val capturedResponseBody: ByteArray?,
    val dataCaptureErrorMessage: String? = null
) {
    fun getRequestBodySize(): Int = capturedRequestBody?.size ?: 0
    fun getResponseBodySize(): Int = capturedResponseBody?.size ?: 0
}
