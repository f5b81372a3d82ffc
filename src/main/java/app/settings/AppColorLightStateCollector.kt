/*
 * Each call reads appColorLight2 from SettingsHelper and publishes it into the shared Int state
 * flow.
 */
package app.settings

import kotlinx.coroutines.flow.MutableStateFlow

internal class AppColorLightStateCollector(
    private val collector: MutableStateFlow<Int>,
    private val settingsHelper: SettingsHelper,
) {
    suspend operator fun invoke() {
        collector.emit(settingsHelper.appColorLight2)
    }
}
