/*
 * Models a download retry for a locale, or a cancellation.
 */
package settings

import app.settings.SettingsHelper

private sealed class SettingsEvent {

    data class DownloadRetry(
        val targetLocale: SettingsHelper.AppLocale
    ) : SettingsEvent()

    object Cancel : SettingsEvent()
}
