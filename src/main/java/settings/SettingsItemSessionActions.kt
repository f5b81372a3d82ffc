/*
 * Draws the account row: a State holding a possibly null c2_2 and two click callbacks are passed
 * to accountSection. invoke records whether the scope changed, skips the group when nothing
 * requires it, and otherwise composes the section inside optional trace events.
 */
package settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.quatador.mobile.platform.phoenix.core.Account2 as c2_2
import lazylist.ComposerHandle

/**
 * account may hold null; the class passes the State through without checking or reading it.
 */
internal class SettingsItemSessionActions(
    private val account: State<c2_2?>,
    private val onFirstClick: () -> Unit,
    private val onSecondClick: () -> Unit
) : Function3<ComposerHandle, Composer, Int, Unit> {
    override fun invoke(
        scope: ComposerHandle,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        // Mark whether the item scope changed, then skip when nothing needs recomposing
        if ((dirty and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // With changed 16 and an unchanged scope, dirty becomes 18 and the check passes; if bit 1
        // were also set (19), 19 and 0x13 is 19, so the section runs.
        if ((dirty and 0x13) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1377490940, dirty, -1,
                    "com.quatador.mobile.client.android.abu.bus.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsActivity.kt:429)"
                )
            }
            // Only the scope-related bits 2, 4 and 8 are passed down; dirty 20 becomes 4.
            accountSection(scope, account, onFirstClick, onSecondClick, composer, dirty and 0xe)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
