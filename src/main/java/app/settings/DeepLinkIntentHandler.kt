/*
 * Handles favorites deep links as one link in a chain of handlers, and passes any intent it does
 * not accept to the next handler.
 */
package app.settings

import android.content.Intent
import android.net.Uri
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity

/**
 * Create with the next handler in the chain
 */
class DeepLinkIntentHandler(next: DeepLinkHandler?) : DeepLinkHandler(next) {
    private fun isSupportedUri(uri: Uri): Boolean {
        return DeepLinks.isFavoriteStop(uri)
    }

    override fun handle(intent: Intent, activity: MainActivity) {
        if (handleIntent(intent, activity) { uri -> isSupportedUri(uri) }) {
            val data = intent.data
            val code = DeepLinks.getPageIndex(data)
            val gid = DeepLinks.getGroupId(data)
            // A page index wins over a group id. With neither value present, the general favorites
            // screen opens.
            if (code != null) {
                activity.openFavoriteRoute(code)
            } else if (gid != null) {
                activity.openFavoriteStop(gid)
            } else {
                activity.openFavorites()
            }
        } else {
            dispatchToNext(intent, activity)
        }
    }
}
