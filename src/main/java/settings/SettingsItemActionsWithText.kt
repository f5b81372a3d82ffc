/*
 * Draws one settings row by handing a text and four click callbacks to actionsWithTextSection,
 * unless Compose can skip the row. invoke first folds the scope's change state into the flags. It
 * then either jumps to the group end or composes the section between trace calls that only run
 * while tracing is on.
 */
package settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import lazylist.ComposerHandle

/**
 * The five constructor values are captured once and forwarded unchanged on each composition; the
 * class keeps no other state.
 */
internal class SettingsItemActionsWithText(
    private val onFirstClick: () -> Unit,
    private val onSecondClick: () -> Unit,
    private val text: String,
    private val onThirdClick: () -> Unit,
    private val onFourthClick: () -> Unit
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
        if ((dirty and 0x13) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1216774282, dirty, -1,
                    "com.quatador.mobile.client.android.abu.bus.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsActivity.kt:534)"
                )
            }
            // The mask keeps only the bits 2, 4 and 8, so for example dirty 20 reaches the section
            // as 4, telling it the scope changed and dropping the higher caller bits.
            actionsWithTextSection(scope, onFirstClick, onSecondClick, text, onThirdClick, onFourthClick, composer, dirty and 0xe)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
