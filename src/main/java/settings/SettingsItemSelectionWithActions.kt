/*
 * Draws the environment row by forwarding notification settings, the current Environment state,
 * its change callback and three click callbacks to environmentSection. notificationSettings is a
 * plain object, while environment is handed over as an observable State holder. invoke merges the
 * scope's change state into the flags, then either skips the group or composes the section between
 * trace calls guarded by isTraceInProgress.
 */
package settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import lazylist.ComposerHandle
import app.network.Environment
import app.settings.NotificationSettings

internal class SettingsItemSelectionWithActions(
    private val notificationSettings: NotificationSettings,
    private val environment: State<Environment>,
    private val onEnvironmentChange: (Environment) -> Unit,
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
            // Leaves dirty untouched when bit 2 or 4 is already present, e.g. changed 4 stays 4
            // without asking the composer.
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if ((dirty and 0x13) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1633824521, dirty, -1,
                    "com.quatador.mobile.client.android.abu.bus.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsActivity.kt:544)"
                )
            }
            // All six constructor values are passed in declaration order after the scope, followed
            // by the composer and the masked flags.
            environmentSection(
                scope, notificationSettings, environment, onEnvironmentChange,
                onFirstClick, onSecondClick, onThirdClick, composer, dirty and 0xe
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
