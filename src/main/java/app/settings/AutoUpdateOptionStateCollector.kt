/*
 * Refreshes a state flow with autoUpdateOption2, read from SettingsHelper at the moment of the
 * call.
 */
package app.settings

import kotlinx.coroutines.flow.MutableStateFlow

internal class AutoUpdateOptionStateCollector(
    private val collector: MutableStateFlow<SettingsHelper.AutoUpdateOption>,
    private val settingsHelper: SettingsHelper,
) {
    suspend operator fun invoke() {
        // The value is not cached here, so each invocation reflects the helper's current value.
        collector.emit(settingsHelper.autoUpdateOption2)
    }
}
