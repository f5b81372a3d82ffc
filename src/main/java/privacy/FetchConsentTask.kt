package privacy

/**
 * One queued consent-record fetch for an account, run on the privacy pool.
 */
class FetchConsentTask(
    private val force: Boolean,
    private val manager: ConsentManager,
    private val account: Account2?,
    private val callback: ConsentFetchCallback?
) : Runnable {
    override fun run() {
        ConsentManager.fetchConsent(force, manager, account, callback)
    }
}
