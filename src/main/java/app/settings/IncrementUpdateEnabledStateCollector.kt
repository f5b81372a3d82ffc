/*
 * Each invocation reads isIncrementUpdateEnabled2 and stores it in the shared Boolean state flow.
 */
package app.settings

import kotlinx.coroutines.flow.MutableStateFlow

internal class IncrementUpdateEnabledStateCollector(
    private val collector: MutableStateFlow<Boolean>,
    private val settingsHelper: SettingsHelper,
) {
    suspend operator fun invoke() {
        collector.emit(settingsHelper.isIncrementUpdateEnabled2)
    }
}
