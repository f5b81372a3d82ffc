/*
 * Deep-link handler for podcast URIs: when handleIntent accepts the URI, PodcastHelper receives
 * the activity and the intent data; any other intent is passed to the next handler in the chain.
 */
package app.settings

import android.content.Intent
import android.net.Uri
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity
import podcast2.PodcastHelper

class WebLinkHandler(next: DeepLinkHandler?) : DeepLinkHandler(next) {

    private fun matchesWebUri(uri: Uri): Boolean =
        DeepLinks.isPodcast(uri)

    override fun handle(intent: Intent, activity: MainActivity) {
        if (handleIntent(intent, activity) { uri -> matchesWebUri(uri) }) {
            PodcastHelper.handleDeepLink(activity, intent.data)
        } else {
            dispatchToNext(intent, activity)
        }
    }
}
