/*
 * Declares per-account privacy operations: loading and refreshing an account, reading its
 * PrivacyConfig2, building its Uri, sending link requests, and adding or removing
 * PrivacyAccountListener instances. PrivacyViewModel obtains an instance from
 * ConsentManager.getInstance. It adds its listener on resume and removes it on pause, and it reads
 * getAccountInfo before deciding whether to refresh.
 */
package privacy

import android.net.Uri
import android.os.Handler
import androidx.annotation.Keep

import java.lang.ref.WeakReference

interface PrivacyManager2 {
    @Keep
    fun getDefaultParams(): Map<String, String>

    fun saveParams(account: Account2?, map: Map<String, String>)
    fun setBaseUrl(baseUrl: String)
    fun loadAccount(account: Account2?)
    fun refreshAccount(account: Account2?)
    /**
     * PrivacyViewModel calls this with true to start a consent refresh after it has set its own
     * loading flag.
     */
    fun setRefreshing(account: Account2?, loading: Boolean)
    fun getAccountInfo(account: Account2?): PrivacyConfig2?
    fun setCallback(consentListener: AccountConsentListener)
    fun isReady(): Boolean
    fun getUri(account: Account2?): Uri?

    fun sendRequest(
        account: Account2?,
        map: Map<String, String>?,
        listener: PrivacyLinkListener
    )

    fun setCurrentAccount(account: Account2?)
    fun getConfig(): PrivacyChoice?
    fun addAccountListener(listener: PrivacyAccountListener)
    fun removeAccountListener(listener: PrivacyAccountListener)

    @Keep
    fun registerHandler(handler: HandlerTask, currentHandler: WeakReference<Handler>?)
}
