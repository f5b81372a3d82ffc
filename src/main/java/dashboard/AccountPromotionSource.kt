/*
 * Exposes a LiveData that emits a newly created account client each time the account manager's
 * login event source emits; the event's own value is ignored.
 */
package dashboard

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2
import com.quatador.mobile.platform.phoenix.core.Account2 as c2_2
import context.ApplicationContextRegistry

class AccountPromotionSource(
    private val accountHelper: AccountManager2
) {
    val promotionLiveData: LiveData<c2_2>

    init {
        // A mediator observes its source only while it has active observers, so no client is
        // created while nothing watches promotionLiveData.
        val mediator = MediatorLiveData<c2_2>()
        // Refresh the current account whenever a login event arrives
        mediator.addSource(accountHelper.getLoginEvents()) {
            mediator.value = accountHelper.createClient(ApplicationContextRegistry.applicationContext)
        }
        promotionLiveData = mediator
    }
}
