/*
 * Pushes isNotificationLoyaltyPlantEnabled2 into the state flow, and emit on a StateFlow never
 * suspends.
 */
package app.settings

import kotlinx.coroutines.flow.MutableStateFlow

internal class NotificationLoyaltyPlantEnabledStateCollector(
    private val collector: MutableStateFlow<Boolean>,
    private val settingsHelper: SettingsHelper,
) {
    suspend operator fun invoke() {
        collector.emit(settingsHelper.isNotificationLoyaltyPlantEnabled2)
    }
}
