/*
 * Drives a privacy-links screen for one account by exposing a loading flag and a link list as
 * LiveData. On resume, checkAccount reads the account's PrivacyConfig2 from the manager returned
 * by ConsentManager. If consent is required, it sets loading and calls setRefreshing; otherwise it
 * publishes the config's links. Listener callbacks then update the LiveData only for events whose
 * guid matches the held account. setAccount should run before the first resume, because
 * checkAccount's consent test and the guid filters use the held account. The @OnLifecycleEvent
 * hooks run only after this object is added as an observer to a Lifecycle.
 */
package privacy

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import privacy.PrivacyConfig2.PrivacyLinkItem

/**
 * Holds loading state and privacy links for one account. Account events reach it only between a
 * resume and the following pause.
 */
class PrivacyViewModel(application: Application) : AndroidViewModel(application), PrivacyAccountListener,
    LifecycleObserver {

    private var account: Account2? = null
    /**
     * When true, the next resume also calls loadAccount once.
     */
    private var pendingResume = false

    fun setAccount(account: Account2?) {
        this.account = account
    }

    fun setPendingResume(pending: Boolean) {
        pendingResume = pending
    }

    /**
     * Listens for account events only while resumed. On resume, the state is also re-read
     * directly, since events that arrived while paused were missed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private fun onPause() {
        accountManager.removeAccountListener(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private fun onResume() {
        // State is re-read here because account callbacks stopped while the listener was removed.
        checkAccount(account)
        accountManager.addAccountListener(this)
        // The flag is cleared before loading, so later resumes do not load again.
        if (pendingResume) {
            pendingResume = false
            accountManager.loadAccount(account)
        }
    }

    fun isConsentRequired(config: PrivacyConfig2?): Boolean {
        // A null config, null links or an empty list all count as empty.
        val emptyLinks = config?.links?.isEmpty() ?: true

        // Any one condition forces consent. Even a config with links and a matching brand needs
        // consent when PrivacyStore reports that a refresh is due.
        val needsConsent = PrivacyStore.needsConsentRefresh(getApplication<Application>(), account, true)
                || isAccountChanged(config)
                || emptyLinks

        return needsConsent
    }

    fun hasNoLinks(): Boolean {
        return linksLiveData.value == null || linksLiveData.value!!.isEmpty()
    }

    private fun showConsent() {
        setLoading(true)
        accountManager.setRefreshing(account, true)
    }

    private fun isAccountChanged(config: PrivacyConfig2?): Boolean {
        // Brands are compared ignoring case. Both blank gives false. Account "A" with config "a"
        // gives false. Account "A" with config null gives true, because the null comparison is not
        // true. Account null with config "A" also gives true.
        val isNew = account?.brand.isNullOrBlank() && config?.brand.isNullOrBlank()

        return !isNew && config?.brand?.equals(account?.brand, true) != true
    }

    @get:JvmName("loadingLiveData")
    private val loadingLiveData: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    @get:JvmName("linksLiveData")
    private val linksLiveData: MutableLiveData<List<PrivacyLinkItem>> by lazy { MutableLiveData() }

    fun setLoading(loading: Boolean) {
        // LiveData.value may only be set on the main thread, and account events arrive on the
        // privacy pool, so the value is posted.
        loadingLiveData.postValue(loading)
    }

    fun setLinks(links: List<PrivacyLinkItem>?) {
        linksLiveData.postValue(links)
    }

    override fun onAccountRemoved(account: Account2?, message: String?) {
        // Events for an account with a different guid are ignored.
        if (PrivacyStore.getGuid(this.account) == PrivacyStore.getGuid(account)) {
            updateLinks(null)
        }
    }

    private fun updateLinks(links: List<PrivacyLinkItem>?) {
        setLoading(false)
        setLinks(links)
    }

    override fun onAccountLoaded(account: Account2?) {
        if (PrivacyStore.getGuid(this.account) == PrivacyStore.getGuid(account)) {
            // Links already shown are kept and only loading is cleared; otherwise the links are
            // read from the manager for the held account rather than from the event.
            if (hasNoLinks()) {
                val config = accountManager.getAccountInfo(this.account)
                updateLinks(config?.links)
            } else {
                setLoading(false)
            }
        }
    }

    override fun onAccountUpdated(account: Account2?, config: PrivacyConfig2?) {
        if (PrivacyStore.getGuid(this.account) == PrivacyStore.getGuid(account)) {
            // The event's config is used directly, so a null config posts null links.
            updateLinks(config?.links)
        }
    }

    fun openPrivacyLink(
        link: PrivacyLinkItem,
        loginHint: String?,
        callback: PrivacyCallback
    ) {
        // With no account, the callback receives a NullPointerException and no link is opened.
        account?.let {
            val builder = PrivacyClient.newBuilder(getApplication<Application>())
                .setPrivacyAccount(it)
                .setLoginHint(loginHint)
                .setCallback(callback)
            // The brand is set only when the account has one.
            it.brand?.let { s -> builder.setBrand(s) }

            PrivacyManager.openPrivacyLinkAsync(builder.build(), link)
        } ?: callback.onError(NullPointerException("IPrivacyAccount is null"))
    }

    /**
     * Looks up the manager on each access.
     */
    val accountManager: PrivacyManager2
        get() = ConsentManager.getInstance(getApplication<Application>())

    /**
     * Reads the config for the given account, but isConsentRequired checks the guid-independent
     * conditions against the held account.
     */
    fun checkAccount(account: Account2?) {
        val config = accountManager.getAccountInfo(account)
        if (isConsentRequired(config)) {
            showConsent()
        } else {
            updateLinks(config?.links)
        }
    }

    /**
     * The mutable LiveData is returned, so callers can also set its value.
     */
    fun getLoadingLiveData(): MutableLiveData<Boolean> {
        return loadingLiveData
    }

    fun getLinksLiveData(): MutableLiveData<List<PrivacyLinkItem>> {
        return linksLiveData
    }
}
