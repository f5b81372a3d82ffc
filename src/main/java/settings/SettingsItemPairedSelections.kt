/*
 * Draws the update frequency row by passing two selection states and their change callbacks to
 * updateFrequencySection. invoke is the composable body. It updates the change flags from the
 * scope and skips to the group end when the flags and the composer allow. Otherwise it composes
 * the section, with trace events emitted only while tracing is active.
 */
package settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import lazylist.ComposerHandle
import app.settings.SettingsHelper

internal class SettingsItemPairedSelections(
    private val updateFrequency: State<SettingsHelper.UpdateFrequency>,
    private val onUpdateFrequencyChange: (SettingsHelper.UpdateFrequency) -> Unit,
    private val retryInterval: State<SettingsHelper.RetryInterval>,
    private val onRetryIntervalChange: (SettingsHelper.RetryInterval) -> Unit
) : Function3<ComposerHandle, Composer, Int, Unit> {
    override fun invoke(
        scope: ComposerHandle,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        // Mark whether the item scope changed, then skip when nothing needs recomposing
        if ((dirty and 6) == 0) {
            // Only evaluated when the caller left both bits 2 and 4 clear, so known change
            // information is not recomputed.
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // skipToGroupEnd leaves the previous output of this group in place; with a changed scope,
        // dirty 20 and 0x13 gives 16, so the section is composed again.
        if ((dirty and 0x13) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1466495688, dirty, -1,
                    "com.quatador.mobile.client.android.abu.bus.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsActivity.kt:487)"
                )
            }
            // The callbacks go through as given, so a change reported by the section reaches
            // whoever built this instance.
            updateFrequencySection(
                scope, updateFrequency, onUpdateFrequencyChange, retryInterval, onRetryIntervalChange,
                composer, dirty and 0xe
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
