/*
 * Publishes bikeStationDisplay2 into the state flow, and emitting a value equal to the current one
 * notifies no collectors.
 */
package app.settings

import kotlinx.coroutines.flow.MutableStateFlow

internal class BikeStationDisplayStateCollector(
    private val collector: MutableStateFlow<SettingsHelper.BikeStationDisplay>,
    private val settingsHelper: SettingsHelper,
) {
    suspend operator fun invoke() {
        collector.emit(settingsHelper.bikeStationDisplay2)
    }
}
