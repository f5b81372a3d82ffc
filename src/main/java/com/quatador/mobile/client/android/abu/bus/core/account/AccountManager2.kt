/*
 * Wraps the Phoenix account SDK behind one process-wide instance that tracks the current user and
 * broadcasts changes. The current user name lives in CurrentAccount, and createClient turns it
 * into an active account through the account store. refreshAccountState compares that account with
 * the last emitted event and publishes Logout and Login events on a LiveData stream. Sign-in and
 * account screens run through PhoenixActivity, whose results come back through onActivityResult,
 * which refreshes the state and consumes the single pending callback. CookieRefresher runs at most
 * one token refresh at a time and posts a refresh event when one succeeds.
 */
package com.quatador.mobile.client.android.abu.bus.core.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.estimation.CurrentActivityTracker
import app.signin.LoginHandler
import com.quatador.mobile.platform.phoenix.core.AuthManager as C0_2
import com.quatador.mobile.platform.phoenix.core.CurrentAccount
import com.quatador.mobile.platform.phoenix.core.Account2 as c2_2
import com.quatador.mobile.platform.phoenix.core.AccountRepository as e2_2
import com.quatador.mobile.platform.phoenix.core.SuccessCallback as e3_2
import context.ApplicationContextRegistry
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * a facade for Phoenix SDK.
 *
 */
class AccountManager2 private constructor(context: Context) : LoginHandler {
    /**
     * Refreshes the current account's token and lets concurrent callers share one refresh through
     * a CompletableDeferred, which stays active until the SDK callback fires.
     */
    private class CookieRefresher(
        private val appContext: Context,
        private val onRefreshed: (() -> Unit)?
    ) {

        private var refreshContinuation: CompletableDeferred<Unit>? = null

        /**
         * The shared deferred is completed before the suspended caller resumes, so waiters are
         * released at the same time; the deferred always completes normally, so only the caller
         * that started the refresh sees an error.
         */
        private fun completeRefresh(
            deferred: CompletableDeferred<Unit>,
            continuation: CancellableContinuation<Unit>,
            exception: Throwable?
        ) {
            deferred.complete(Unit)
            if (exception == null) {
                continuation.resume(Unit)
            } else {
                continuation.resumeWithException(exception)
            }
        }

        /**
         * Looked up on each access, so it follows account switches and is null when no active
         * account is stored.
         */
        val currentAccount: c2_2?
            get() = from(appContext).createClient(appContext)

        suspend fun refreshCookies(): Unit {
            // a refresh already in progress: wait for it instead of starting another one
            refreshContinuation?.takeIf { it.isActive }?.let {
                it.await()
                return
            }
            refreshContinuation = CompletableDeferred()
            suspendCancellableCoroutine<Unit> {
                // With no active account the safe call yields null, and the elvis branch ends the
                // wait with a "no login account" exception instead of leaving the coroutine
                // suspended.
                this.currentAccount?.refresh(ApplicationContextRegistry.getApplicationContext(), object : e3_2 {
                    override fun onError(errorCode: Int) {
                        refreshContinuation?.let { deferred ->
                            completeRefresh(
                                deferred,
                                it,
                                IllegalStateException("AccountCookieManager refreshCookies failed: $errorCode")
                            )
                        }
                    }

                    override fun onSuccess() {
                        refreshContinuation?.let { deferred ->
                            completeRefresh(deferred, it, null)
                        }
                        // Runs after the waiters are released and is skipped on error; in
                        // AccountManager2 this posts CookieRefreshEvent.Refreshed.
                        onRefreshed?.invoke()
                    }
                }) ?: refreshContinuation?.let { deferred ->
                    completeRefresh(
                        deferred,
                        it,
                        IllegalStateException("AccountCookieManager refreshCookies failed: no login account")
                    )
                }
            }
        }

        /**
         * If account token expires in [TimeUnit.MINUTES.toMillis] (3) minutes
         */
        val isCookieExpiringSoon: Boolean
            get() = this.currentAccount?.let { account ->
                TimeUnit.SECONDS.toMillis(account.getTokenExpiry()) - System.currentTimeMillis() < TIMEOUT_MS
            } ?: false

        companion object {
            // 3 minutes, refresh token if current token's expire time less than it
            private val TIMEOUT_MS = TimeUnit.MINUTES.toMillis(3)
        }
    }

    private val accountStore: e2_2

    /**
     * Holds the last emitted AccountEvent; a null value means the state has not been computed yet,
     * which refreshAccountState treats as the initial refresh.
     */
    private val loginEvents = MutableLiveData<AccountEvent>()
    /**
     * At most one pending sign-in callback: each startSignIn replaces it and every
     * onActivityResult drops it, so a callback fires for at most one result.
     */
    private var callback: Callback2? = null
    private val refreshEvents = MutableLiveData<CookieRefreshEvent>()
    private val ssoEvents = MutableLiveData<SsoState>()
    private val cookieRefresher: CookieRefresher
    /**
     * Read-only views of the mutable streams, handed out to observers.
     */
    private val loginEventsView: LiveData<AccountEvent> = loginEvents
    private val refreshEventsView: LiveData<CookieRefreshEvent> = refreshEvents
    private val ssoEventsView: LiveData<SsoState> = ssoEvents

    override fun requestLogin(
        activity: Activity,
        successCallback: ((String) -> Unit)?,
        accountChangedCallback: ((String) -> Unit)?
    ) {
        // Already signed in: only successCallback runs, at once, with the current name;
        // accountChangedCallback is not called on this path.
        if (isLoggedIn(activity)) {
            getCurrentAccountName(activity)?.let {
                successCallback?.invoke(it)
            }
        } else {
            // Not signed in: the adapter is stored as the pending callback and fires when
            // onActivityResult leads refreshAccountState to emit a new user name.
            startSignIn(activity, LoginCallbackAdapter(successCallback, accountChangedCallback))
        }
    }

    override fun createClient(context: Context): c2_2? {
        // A blank stored name, an unknown user and an inactive account all give null, which is
        // what isLoggedIn checks.
        return getCurrentAccountName(context)?.let {
            accountStore.getAccountByUsername(it)
        }?.takeIf { it.isActive() }
    }

    private fun setCurrentAccount(context: Context, userName: String?) {
        // A null name is stored as an empty string, which getCurrentAccountName reads back as not
        // logged in. The refresh is not forced, so events are emitted only if the account name
        // changes.
        CurrentAccount.set(context, userName ?: "")
        refreshAccountState(context, false)
    }

    /**
     * get the current account's user name
     *
     * @param context Context
     * @return the current login account's user name, returns null for not login yet
     */
    fun getCurrentAccountName(context: Context): String? = CurrentAccount.get(context).ifBlank { null }

    fun getCurrentAccount(context: Context): c2_2? = createClient(context)

    fun getAccount(context: Context): c2_2? = createClient(context)

    private fun refreshAccountState(context: Context, forceRefresh: Boolean) {
        val appContext = context.applicationContext
        val initialRefresh = loginEvents.value == null
        // Only a Login event carries a name, so after a Logout oldName is null and no second
        // Logout is emitted.
        val oldName = (loginEvents.value as? AccountEvent.Login)?.newUserName
        val newName = createClient(appContext)?.getUsername()

        // The first call emits Login(name) or Logout(). Going from Login("a") to "b" emits
        // Logout(true), then Login("b"), and calls onAccountChanged("b"). Login("a") to no account
        // emits Logout(false), and Logout to "b" emits only Login("b"). A forced refresh with "a"
        // unchanged emits Logout(true), then Login("a").
        when {
            initialRefresh -> {
                // setValue must run on the main thread and delivers to active observers before
                // returning, so the Logout and Login below reach observers in that order.
                loginEvents.setValue(
                    newName?.let { AccountEvent.Login(it) } ?: AccountEvent.Logout()
                )
            }
            oldName != newName || forceRefresh -> {
                // clear the previous account
                if (oldName != null) {
                    loginEvents.setValue(AccountEvent.Logout(newName != null))
                }
                newName?.let { newName ->
                    loginEvents.setValue(AccountEvent.Login(newName))
                    callback?.onAccountChanged(newName)
                }
            }
        }
    }

    private fun notifyCookieRefreshed(manager: AccountManager2): Unit {
        // postValue may be called from any thread, unlike the setValue calls used for login and
        // SSO events.
        manager.refreshEvents.postValue(CookieRefreshEvent.Refreshed)
    }

    /**
     * clearCallback
     */
    private fun clearCallback() {
        callback = null
    }

    /**
     * startSignIn with activity
     *
     * @param activity Activity
     * @param callback listener for sign in positive and negative
     */
    private fun startSignIn(activity: Activity, callback: Callback2?) {
        // Dropping the old callback first stops a callback from an earlier, unfinished sign-in
        // from firing for this one; signIn passes null and so leaves no callback at all.
        clearCallback()
        if (callback != null) {
            this.callback = callback
        }
        PhoenixActivity.launchSignIn(activity)
    }

    /**
     * an event stream that lets your know whenever the account changes
     *
     * @return an LiveData of AccountEvent
     */
    fun getLoginEvents(): LiveData<AccountEvent> = loginEventsView

    /**
     * get all accounts
     *
     * @return an Set of Account
     */
    val accounts: Set<c2_2>
        get() = accountStore.getAllAccounts() ?: emptySet()

    /**
     * Token expiry is read in seconds and compared in milliseconds. For an expiry of 1,000,000 s
     * (1,000,000,000 ms) and a clock of 999,900,000 ms, the gap of 100,000 ms is under the 180,000
     * ms limit, so the result is true. With no active account the result is false.
     */
    val isCookieStale: Boolean
        get() {
            val mgr = cookieRefresher
            return mgr.isCookieExpiringSoon
        }

    /**
     * this event gives you the state of sso flow
     *
     * @return an LiveData of SsoState
     */
    fun getSsoEvents(): LiveData<SsoState> = ssoEventsView

    /**
     * get the intent for the given account
     *
     * @param account the account
     * @return the Intent built for the account
     */
    fun getAccountIntent(context: Context, account: c2_2?): Intent? =
        accountStore.createSwitchIntent(context, account)

    fun getDefaultAccountIntent(context: Context): Intent? {
        val account = createClient(context)
        return getAccountIntent(context, account)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, context: Context) {
        when {
            // The first matching branch wins. A non-OK result for 100 or 101 only cancels and does
            // not refresh, while 102 and 103 skip the cancel and always force a refresh, whatever
            // the result code.
            resultCode != Activity.RESULT_OK &&
                    requestCode != 102/*REQUEST_ACCOUNT_SWITCHER*/ &&
                    requestCode != 103 -> callback?.onCancel()
            requestCode == 100/*REQUEST_SIGN_IN*/ ||
                    requestCode == 101/*REQUEST_MANAGE*/ ||
                    requestCode == 102/*REQUEST_ACCOUNT_SWITCHER*/ ||
                    requestCode == 103/*REQUEST_SIGN_IN_AGAIN*/ ->
                // will trigger logout/login
                refreshAccountState(context.applicationContext, true)
        }
        // The callback is consumed here whichever branch ran, including when neither did.
        clearCallback()
    }

    fun isLoggedIn(context: Context): Boolean = createClient(context) != null

    fun onSsoAction(ssoAction: String): Unit {
        // Any other action string is ignored and emits nothing.
        when (ssoAction) {
            "com.quatador.mobile.phoenix.accounts.sso.finished" -> ssoEvents.setValue(SsoState.Finished)
            "com.quatador.mobile.phoenix.accounts.sso.started" -> ssoEvents.setValue(SsoState.Started)
        }
    }

    /**
     * launch account key
     *
     * @param activity activity
     */
    fun launchAccountKey(activity: Activity) = PhoenixActivity.launchAccountKey(activity)

    /**
     * launch account management
     *
     * @param activity activity
     */
    fun launchManagement(activity: Activity) = PhoenixActivity.launchManagement(activity)

    fun launchSwitcher(activity: Activity) = PhoenixActivity.launchSwitcher(activity)

    /**
     * signIn from the current activity, if there is one
     */
    fun signInFromCurrent() {
        // With no tracked current activity the call does nothing.
        CurrentActivityTracker.getCurrentActivity()?.let {
            signIn(it)
        }
    }

    /**
     * signIn
     */
    fun signIn(activity: Activity) {
        startSignIn(activity, null)
    }

    /**
     * Sign in again, cookie expired.
     *
     * @param email user id
     */
    fun reSignIn(context: Context, email: String?) = PhoenixActivity.launchReSignIn(context, email)

    fun switchAccount(context: Context, account: c2_2?) {
        // Passing null signs out, because an empty name is stored.
        setCurrentAccount(context, account?.getUsername())
    }

    suspend fun refreshCookies(): Unit {
        cookieRefresher.refreshCookies()
    }

    interface Callback2 {
        fun onAccountChanged(newUserName: String)
        fun onCancel()
    }

    private class LoginCallbackAdapter(
        private val successCallback: ((String) -> Unit)?,
        private val accountChangedCallback: ((String) -> Unit)?
    ) : Callback2 {

        override fun onAccountChanged(newUserName: String) {
            successCallback?.invoke(newUserName)
            accountChangedCallback?.invoke(newUserName)
        }

        override fun onCancel() {

        }
    }

    enum class SsoState {
        Started,
        Finished,
    }

    sealed class CookieRefreshEvent() {
        object Refreshed : CookieRefreshEvent()
    }

    sealed class AccountEvent {
        /**
         * willLoginWithNewUser is true when a Login for a new or force-refreshed account follows
         * at once.
         */
        data class Logout(val willLoginWithNewUser: Boolean = false) : AccountEvent()
        data class Login(val newUserName: String) : AccountEvent()
    }

    companion object {
        /**
         * Created on the first from call; later calls return the same instance and ignore their
         * context.
         */
        private var instance: AccountManager2? = null
        fun from(context: Context): AccountManager2 {
            if (instance == null) {
                instance = AccountManager2(
                    context
                )
            }
            return instance!!
        }
        fun getInstance(context: Context): AccountManager2 = from(context)
    }

    init {
        // Only the application context is kept, so the instance does not hold on to the activity
        // it was first created from.
        val appContext: Context = context.getApplicationContext()
        accountStore = C0_2.getInstance(context.applicationContext)
        // The lambda captures this manager, so successful refreshes post to its refreshEvents.
        cookieRefresher = CookieRefresher(appContext) { notifyCookieRefreshed(this) }
    }
}
