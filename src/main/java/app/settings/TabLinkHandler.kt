/*
 * Deep-link handler for URIs that DeepLinks.isFavoriteStopLoginRequired accepts: on a match
 * through handleIntent the activity shows the favorite selector, otherwise the next handler in the
 * chain gets the intent.
 */
package app.settings

import android.content.Intent
import android.net.Uri
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity

class TabLinkHandler(next: DeepLinkHandler?) : DeepLinkHandler(next) {

    private fun matchesTabUri(uri: Uri): Boolean =
        DeepLinks.isFavoriteStopLoginRequired(uri)

    override fun handle(intent: Intent, activity: MainActivity) {
        if (handleIntent(intent, activity) { uri -> matchesTabUri(uri) }) {
            activity.showFavoriteSelector()
        } else {
            dispatchToNext(intent, activity)
        }
    }
}
