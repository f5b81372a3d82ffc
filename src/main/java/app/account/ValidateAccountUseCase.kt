/*
 * Checks the session by refreshing cookies and publishes the outcome as LiveData: Completed on
 * success, ShowReLoginDialog on failure. After startObserving, login and logout events also set
 * Completed, except a logout that will log in a new user. The ResultResponder callbacks reset the
 * state to null once the UI has handled it.
 */
package app.account

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2
import context.ApplicationContextRegistry
import kotlin.coroutines.cancellation.CancellationException

class ValidateAccountUseCase(
    private val accountHelper: AccountManager2 = AccountManager2.getInstance(ApplicationContextRegistry.applicationContext)
) : ReloginFlow {
    override val validator: ValidateAccountUseCase get() = this

    enum class ValidationState {
        ShowReLoginDialog,
        Completed,
    }

    private val _state = MutableLiveData<ValidationState?>()
    val state: LiveData<ValidationState?> get() = _state

    // While set, the next delivered account event is ignored
    private var skipNextUpdate: Boolean = true

    private val accountObserver = Observer<AccountManager2.AccountEvent> {
        onAccountChanged(it)
    }

    private fun onAccountChanged(e: AccountManager2.AccountEvent) {
        // The first event after registration is skipped because observeForever replays the latest
        // LiveData value at once, and that replay is not a new change.
        if (skipNextUpdate) {
            skipNextUpdate = false
            return
        }

        val newState = when (e) {
            is AccountManager2.AccountEvent.Login -> ValidationState.Completed
            is AccountManager2.AccountEvent.Logout -> if (e.willLoginWithNewUser) null else ValidationState.Completed
        }
        if (newState != null) {
            _state.value = newState
            // Re-arms the skip flag and the registration after each handled event.
            startObserving()
        }
    }

    fun startObserving() {
        skipNextUpdate = true
        this.accountHelper.getLoginEvents().observeForever(accountObserver)
    }

    override fun onCompleted() {
        _state.value = null
    }

    override fun onReloginRequested() {
        _state.value = null
    }

    suspend fun invoke() {
        try {
            accountHelper.refreshCookies()
            _state.value = ValidationState.Completed
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine does not turn into a relogin prompt.
            throw e
        } catch (e: Exception) {
            // Stops account events from replacing the relogin state while the prompt is pending.
            accountHelper.getLoginEvents().removeObserver(accountObserver)
            _state.value = ValidationState.ShowReLoginDialog
        }
    }
}
