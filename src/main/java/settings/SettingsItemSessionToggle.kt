/*
 * Draws the account row variant that adds a toggle: the c2_2 state, two click callbacks, an
 * enabled state and a third callback go to accountToggleSection. invoke derives the dirty flags
 * from the incoming bits and the scope. It then skips or composes, with tracing calls bracketing
 * the section only when a trace is running.
 */
package settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.quatador.mobile.platform.phoenix.core.Account2 as c2_2
import lazylist.ComposerHandle

internal class SettingsItemSessionToggle(
    private val account: State<c2_2?>,
    private val onFirstClick: () -> Unit,
    private val onSecondClick: () -> Unit,
    private val enabled: State<Boolean>,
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
            // composer.changed compares the scope with the value stored for this slot, so the
            // result reflects the previous composition of this row.
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // Skipping needs bit 16 set and bit 1 clear in addition to an unchanged scope; dirty 2
        // alone fails the test.
        if ((dirty and 0x13) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    618755507, dirty, -1,
                    "com.quatador.mobile.client.android.abu.bus.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsActivity.kt:437)"
                )
            }
            // enabled is passed as a State, so the section gets the holder rather than a snapshot
            // of the Boolean.
            accountToggleSection(scope, account, onFirstClick, onSecondClick, enabled, onThirdClick, composer, dirty and 0xe)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
