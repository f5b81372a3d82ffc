/*
 * Deep-link handler for request-migration URIs: when handleIntent accepts the URI, the activity's
 * openSettingsOrPrompt runs; any other intent goes to the next handler in the chain.
 */
package app.settings

import android.content.Intent
import android.net.Uri
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity

class RefreshLinkHandler(next: DeepLinkHandler?) : DeepLinkHandler(next) {

    private fun matchesRefreshUri(uri: Uri): Boolean =
        DeepLinks.isRequestMigration(uri)

    override fun handle(intent: Intent, activity: MainActivity) {
        if (handleIntent(intent, activity) { uri -> matchesRefreshUri(uri) }) {
            activity.openSettingsOrPrompt()
        } else {
            dispatchToNext(intent, activity)
        }
    }
}
