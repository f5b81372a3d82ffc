/*
 * Draws a row with two click actions by forwarding both callbacks to twoActionsSection. invoke
 * folds the scope's change state into the flags. It then either skips the group or composes the
 * section, with trace events only while tracing is on.
 */
package settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import lazylist.ComposerHandle

internal class SettingsItemTwoActions(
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
            // composer.changed returns true when the scope differs from the stored one, giving bit
            // 4; otherwise bit 2.
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // Skip requires dirty and 0x13 to equal 18, e.g. dirty 18; dirty 20 yields 16 and
        // recomposes.
        if ((dirty and 0x13) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1994371130, dirty, -1,
                    "com.quatador.mobile.client.android.abu.bus.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsActivity.kt:511)"
                )
            }
            // dirty 20 and 0xe gives 4, the only flag the section receives.
            twoActionsSection(scope, onFirstClick, onSecondClick, composer, dirty and 0xe)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
