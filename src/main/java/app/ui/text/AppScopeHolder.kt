package app.ui.text

import kotlinx.coroutines.CoroutineScope as L_2
import kotlinx.coroutines.MainScope

object AppScopeHolder {
    /**
     * Exposes scope to Java callers as a static getter.
     */
    @JvmStatic
    val scope: L_2 = MainScope()
}
