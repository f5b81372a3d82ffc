/*
 * Draws the notification row by forwarding four Boolean states with their change callbacks, a
 * plain defaultEnabled flag and notification settings to notificationSection. Only defaultEnabled
 * is a fixed value; the other inputs are State holders or callbacks. invoke merges the scope's
 * change into the flags and either skips the group or composes the section between paired trace
 * calls.
 */
package settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import lazylist.ComposerHandle
import app.settings.NotificationSettings

internal class SettingsItemToggleChain(
    private val firstState: State<Boolean>,
    private val onFirstChange: (Boolean) -> Unit,
    private val secondState: State<Boolean>,
    private val onSecondChange: (Boolean) -> Unit,
    private val defaultEnabled: Boolean,
    private val thirdState: State<Boolean>,
    private val onThirdChange: (Boolean) -> Unit,
    private val fourthState: State<Boolean>,
    private val onFourthChange: (Boolean) -> Unit,
    private val notificationSettings: NotificationSettings
) : Function3<ComposerHandle, Composer, Int, Unit> {
    override fun invoke(
        scope: ComposerHandle,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        // Mark whether the item scope changed, then skip when nothing needs recomposing
        if ((dirty and 6) == 0) {
            // The scope check is skipped when the caller already supplied bit 2 or 4, e.g. changed
            // 2 is kept as 2.
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // A changed scope sets bit 4, so dirty 20 masked with 0x13 gives 16, not 18, and the
        // section is recomposed.
        if ((dirty and 0x13) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1883545927, dirty, -1,
                    "com.quatador.mobile.client.android.abu.bus.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsActivity.kt:496)"
                )
            }
            // Arguments keep constructor order; after the masked flags a constant 0 is passed as
            // the last argument, and dirty 18 is reduced to 2.
            notificationSection(
                scope, firstState, onFirstChange, secondState, onSecondChange, defaultEnabled, thirdState,
                onThirdChange, fourthState, onFourthChange, notificationSettings, composer, dirty and 0xe, 0
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
