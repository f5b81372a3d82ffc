/*
 * Receives the outcome of an asynchronous privacy link or page request.
 */
package privacy

interface PrivacyCallback {
    fun onSuccess(result: PrivacyUrl)
    fun onError(e: Exception)
}
