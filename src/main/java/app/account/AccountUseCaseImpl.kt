/*
 * Implements AccountUseCase by delegating to a LoginHandler, which by default is the
 * AccountManager2 instance.
 */
package app.account

import android.app.Activity
import android.content.Context
import android.util.Log
import app.estimation.CurrentActivityTracker
import app.signin.LoginHandler
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2
import com.quatador.mobile.platform.phoenix.core.Account2 as c2_2
import context.ApplicationContextRegistry

class AccountUseCaseImpl(
    private val accountHelper: LoginHandler = AccountManager2.getInstance(ApplicationContextRegistry.applicationContext)
) : AccountUseCase {
    companion object {}

    override fun startLogin(activity: Activity?, onReady: (String) -> Unit, onError: (String) -> Unit) {
        // A null activity falls back to the tracked current one; when that is also null, only a
        // debug log is written and neither callback runs.
        val currentActivity = activity ?: CurrentActivityTracker.getCurrentActivity()
        if (currentActivity == null) {
            Log.d("AccountUseCase", "There is no available activity")
            return
        } else {
            accountHelper.requestLogin(currentActivity, onReady, onError)
        }
    }

    override fun getCurrentAccount(context: Context): c2_2? {
        // The account comes from the helper's createClient for the given context.
        return accountHelper.createClient(context)
    }
}
