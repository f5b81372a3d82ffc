/*
 * Copies SettingsHelper.appColorDark2 into the injected state flow each time it is invoked.
 */
package app.settings

import kotlinx.coroutines.flow.MutableStateFlow

internal class AppColorDarkStateCollector(
    private val collector: MutableStateFlow<Int>,
    private val settingsHelper: SettingsHelper,
) {
    suspend operator fun invoke() {
        // An equal value is conflated by StateFlow, so collectors are not notified.
        collector.emit(settingsHelper.appColorDark2)
    }
}
