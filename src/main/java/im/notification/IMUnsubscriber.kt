/*
 * Cancels instant-message subscriptions for an account by sending an association update that
 * carries both instant-message tags. A null account returns at once. The send runs on a new
 * MainScope, so unsubscribe returns before it finishes.
 */
package im.notification

import com.quatador.mobile.platform.phoenix.core.Account2 as c2_2
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch as launchTask
import app.debug.MessengerManager
import app.debug.ShadowFaxAuthInfo
import app.debug.SubscriptionTags

object IMUnsubscriber {

    fun unsubscribe(account: c2_2?) {
        val yid = account?.getUserId() ?: return

        MainScope().launchTask {
            MessengerManager.sendAssociationUpdate(
                null,
                SubscriptionTags(listOf("instantMessage_activity", "instantMessage_single")),
                ShadowFaxAuthInfo.create(yid, "yahoo"),
            )
        }
    }
}
