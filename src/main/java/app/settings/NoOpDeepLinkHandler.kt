/*
 * Ends a handler chain: handle does nothing and never calls dispatchToNext.
 */
package app.settings

import android.content.Intent
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity

class NoOpDeepLinkHandler(next: DeepLinkHandler?) : DeepLinkHandler(next) {
    override fun handle(intent: Intent, activity: MainActivity) {
    }
}
