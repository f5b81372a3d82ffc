package app.settings

import android.content.Intent
import android.net.Uri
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

/**
 * True when the intent carries a data URI that the given check accepts.
 */
internal fun handleIntent(intent: Intent, activity: MainActivity, matches: (Uri) -> Boolean): Boolean {
    val uri = intent.data ?: return false
    return !activity.isFinishing && matches(uri)
}
