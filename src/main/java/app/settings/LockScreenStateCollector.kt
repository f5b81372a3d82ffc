/*
 * Emits isLockScreen2 from SettingsHelper into the injected Boolean state flow whenever invoked.
 */
package app.settings

import kotlinx.coroutines.flow.MutableStateFlow

internal class LockScreenStateCollector(
    private val collector: MutableStateFlow<Boolean>,
    private val settingsHelper: SettingsHelper,
) {
    suspend operator fun invoke() {
        collector.emit(settingsHelper.isLockScreen2)
    }
}
