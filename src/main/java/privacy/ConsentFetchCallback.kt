package privacy

/**
 * Told of the consent record once a fetch has run: the stored record on success, the failure
 * otherwise.
 */
interface ConsentFetchCallback {
    fun onSuccess(record: PrivacyChoice)
    fun onError(e: Exception)
}
