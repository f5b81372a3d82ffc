/*
 * Draws a row with three click actions by passing the callbacks to threeActionsSection. invoke
 * merges the scope's change state into the flags, skips the group when the flags and composer
 * allow, and otherwise composes the section between trace start and end calls made only while
 * tracing.
 */
package settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import lazylist.ComposerHandle

internal class SettingsItemThreeActions(
    private val onFirstClick: () -> Unit,
    private val onSecondClick: () -> Unit,
    private val onThirdClick: () -> Unit
) : Function3<ComposerHandle, Composer, Int, Unit> {
    override fun invoke(
        scope: ComposerHandle,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        // Mark whether the item scope changed, then skip when nothing needs recomposing
        if ((dirty and 6) == 0) {
            // Bit 4 marks a changed scope and bit 2 an unchanged one; exactly one is added here.
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // Example: changed 16, scope unchanged, dirty 18; 18 and 0x13 is 18, so skipToGroupEnd
        // runs when composer.skipping is true.
        if ((dirty and 0x13) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -799724043, dirty, -1,
                    "com.quatador.mobile.client.android.abu.bus.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsActivity.kt:526)"
                )
            }
            // The callbacks are forwarded as given, in constructor order.
            threeActionsSection(scope, onFirstClick, onSecondClick, onThirdClick, composer, dirty and 0xe)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
