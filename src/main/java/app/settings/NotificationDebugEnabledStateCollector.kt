/*
 * Reads isNotificationDebugEnabled2 on each call and emits it into the provided state flow.
 */
package app.settings

import kotlinx.coroutines.flow.MutableStateFlow

internal class NotificationDebugEnabledStateCollector(
    private val collector: MutableStateFlow<Boolean>,
    private val settingsHelper: SettingsHelper,
) {
    suspend operator fun invoke() {
        collector.emit(settingsHelper.isNotificationDebugEnabled2)
    }
}
