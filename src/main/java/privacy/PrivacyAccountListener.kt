/*
 * Callbacks for an account's removal, load and update; every parameter may be null.
 */
package privacy

interface PrivacyAccountListener {
    fun onAccountRemoved(account: Account2?, message: String?)
    fun onAccountLoaded(account: Account2?)
    fun onAccountUpdated(account: Account2?, config: PrivacyConfig2?)
}
