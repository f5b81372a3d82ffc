/*
 * Holds one app-wide coroutine scope that runs on the main dispatcher.
 */
package app.ui.text

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

object AppScopeHolder {
    @JvmStatic
    val scope: CoroutineScope = MainScope()
}
