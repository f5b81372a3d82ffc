package app.settings

import android.content.Intent
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity

/**
 * Each handler in the chain may pass the intent on with dispatchToNext.
 */
abstract class DeepLinkHandler(private var next: DeepLinkHandler?) {
    abstract fun handle(intent: Intent, activity: MainActivity)

    /**
     * Does nothing at the end of the chain.
     */
    fun dispatchToNext(intent: Intent, activity: MainActivity) {
        next?.handle(intent, activity)
    }
}
