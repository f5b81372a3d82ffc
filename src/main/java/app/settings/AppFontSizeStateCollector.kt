/*
 * Each call reads appFontSize2 and emits it, so collectors of the flow see the latest font size.
 */
package app.settings

import kotlinx.coroutines.flow.MutableStateFlow

internal class AppFontSizeStateCollector(
    private val collector: MutableStateFlow<SettingsHelper.AppFontSize>,
    private val settingsHelper: SettingsHelper,
) {
    suspend operator fun invoke() {
        collector.emit(settingsHelper.appFontSize2)
    }
}
