/*
 * A deep-link handler that opens an intent's data URI through openWebUrl when it is a valid URL,
 * and otherwise passes the intent to the next handler.
 */
package app.settings

import android.content.Intent
import android.webkit.URLUtil
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity

class UrlIntentHandler(next: DeepLinkHandler?) : DeepLinkHandler(next) {

    override fun handle(intent: Intent, activity: MainActivity) {
        val uri = intent.data
        if (uri != null && URLUtil.isValidUrl(uri.toString())) {
            activity.openWebUrl(uri)
        } else {
            dispatchToNext(intent, activity)
        }
    }
}
