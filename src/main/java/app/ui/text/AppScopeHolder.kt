package app.ui.text

import app.coroutines.L_2
import app.coroutines.e0_2

object AppScopeHolder {
    /**
     * Exposes scope to Java callers as a static getter.
     */
    @JvmStatic
    val scope: L_2 = e0_2.c()
}
