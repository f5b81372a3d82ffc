/*
 * Syncs the shared Boolean flow with isNotificationBreakingEnabled2, and repeated equal values are
 * conflated by StateFlow.
 */
package app.settings

import kotlinx.coroutines.flow.MutableStateFlow

internal class NotificationBreakingEnabledStateCollector(
    private val collector: MutableStateFlow<Boolean>,
    private val settingsHelper: SettingsHelper,
) {
    suspend operator fun invoke() {
        collector.emit(settingsHelper.isNotificationBreakingEnabled2)
    }
}
