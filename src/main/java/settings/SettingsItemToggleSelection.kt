/*
 * Draws the auto-update row by passing the auto-update option state, a Wi-Fi-only state and their
 * two change callbacks to autoUpdateSection. invoke turns the incoming change bits plus the scope
 * comparison into dirty flags. It then skips to the group end when allowed, and otherwise composes
 * the section between trace calls guarded by isTraceInProgress.
 */
package settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import lazylist.ComposerHandle
import app.settings.SettingsHelper

internal class SettingsItemToggleSelection(
    private val autoUpdateOptionState: State<SettingsHelper.AutoUpdateOption>,
    private val onAutoUpdateOptionChange: (SettingsHelper.AutoUpdateOption) -> Unit,
    private val wifiOnlyState: State<Boolean>,
    private val onWifiOnlyChange: (Boolean) -> Unit
) : Function3<ComposerHandle, Composer, Int, Unit> {
    override fun invoke(
        scope: ComposerHandle,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        // Mark whether the item scope changed, then skip when nothing needs recomposing
        if ((dirty and 6) == 0) {
            // Adds exactly one of 4 (scope changed) or 2 (scope unchanged) when neither was given.
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // changed 16 and an unchanged scope give 18, which passes; changed 0 gives 2, and 2 and
        // 0x13 is 2, so the section runs.
        if ((dirty and 0x13) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -215344971, dirty, -1,
                    "com.quatador.mobile.client.android.abu.bus.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsActivity.kt:451)"
                )
            }
            // Both states are handed over as holders together with their callbacks; the composer
            // and the masked flags come last.
            autoUpdateSection(
                scope, autoUpdateOptionState, onAutoUpdateOptionChange, wifiOnlyState, onWifiOnlyChange,
                composer, dirty and 0xe
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
