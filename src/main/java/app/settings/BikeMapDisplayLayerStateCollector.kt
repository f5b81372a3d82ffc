/*
 * Pushes bikeMapDisplayLayer2 into the injected flow on demand, and the caller decides when to
 * refresh.
 */
package app.settings

import kotlinx.coroutines.flow.MutableStateFlow

internal class BikeMapDisplayLayerStateCollector(
    private val collector: MutableStateFlow<SettingsHelper.BikeMapDisplayLayer>,
    private val settingsHelper: SettingsHelper,
) {
    suspend operator fun invoke() {
        collector.emit(settingsHelper.bikeMapDisplayLayer2)
    }
}
