package privacy

/**
 * Delivers a PrivacyChoice on success, or the exception on failure.
 */
interface ResponseCallback {
    fun onSuccess(response: PrivacyChoice)
    fun onError(exception: Exception)
}
