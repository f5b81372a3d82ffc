/*
 * Draws the alarm row by passing alarm type and alarm duration states with their change callbacks,
 * plus an alarm click, to alarmSection. invoke merges the scope's change state into the flags. It
 * then skips the group when the flags and composer allow, or composes the section between trace
 * start and end calls made only while tracing.
 */
package settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import lazylist.ComposerHandle
import app.settings.SettingsHelper

internal class SettingsItemTwoSelections(
    private val alarmType: State<SettingsHelper.AlarmType>,
    private val onAlarmTypeChange: (SettingsHelper.AlarmType) -> Unit,
    private val alarmDuration: State<SettingsHelper.AlarmDuration>,
    private val onAlarmDurationChange: (SettingsHelper.AlarmDuration) -> Unit,
    private val onAlarmClick: () -> Unit
) : Function3<ComposerHandle, Composer, Int, Unit> {
    override fun invoke(
        scope: ComposerHandle,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        // Mark whether the item scope changed, then skip when nothing needs recomposing
        if ((dirty and 6) == 0) {
            // Runs only when neither bit 2 nor bit 4 arrived from the caller.
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // Example: changed 16 with an unchanged scope gives 18 and skips while the composer is
        // skipping; a changed scope gives 20, and 20 and 0x13 is 16, so it composes.
        if ((dirty and 0x13) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1049445449, dirty, -1,
                    "com.quatador.mobile.client.android.abu.bus.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsActivity.kt:477)"
                )
            }
            // Values go in constructor order after the scope; dirty 18 is reduced to 2 before
            // being passed.
            alarmSection(
                scope, alarmType, onAlarmTypeChange, alarmDuration, onAlarmDurationChange, onAlarmClick,
                composer, dirty and 0xe
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
