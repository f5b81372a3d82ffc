/*
 * Refreshes the Boolean state flow from isNotificationOperationEnabled2 each time the invoke
 * operator is called.
 */
package app.settings

import kotlinx.coroutines.flow.MutableStateFlow

internal class NotificationOperationEnabledStateCollector(
    private val collector: MutableStateFlow<Boolean>,
    private val settingsHelper: SettingsHelper,
) {
    suspend operator fun invoke() {
        collector.emit(settingsHelper.isNotificationOperationEnabled2)
    }
}
