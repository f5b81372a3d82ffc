/*
 * Deep-link handler for loyalty-plant URIs: when handleIntent accepts the intent with this
 * matcher, the reminder scheduler receives the intent extras and the activity opens the plant
 * program; otherwise the next handler runs.
 */
package app.settings

import android.content.Intent
import android.net.Uri
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity
import loyalty.reminder.ReminderScheduler

class DataLinkHandler(next: DeepLinkHandler?) : DeepLinkHandler(next) {

    private fun matchesDataUri(uri: Uri): Boolean =
        DeepLinks.isLoyaltyPlant(uri)

    override fun handle(intent: Intent, activity: MainActivity) {
        if (handleIntent(intent, activity) { uri -> matchesDataUri(uri) }) {
            ReminderScheduler.reminderScheduler.handleNotification(intent.extras)
            activity.openPlantProgram(intent.data)
        } else {
            dispatchToNext(intent, activity)
        }
    }
}
