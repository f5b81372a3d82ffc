/*
 * Sends user color and dashboard mode analytics events once per install, guarded by a stored flag.
 */
package app.telemetry

import android.content.Context
import app.analytics2.EventParam
import app.estimation.AppPreferences
import app.settings.SettingsHelper
import app.util3.sendDashboardModeEvent
import app.util3.sendUserColorEvent

class TelemetryLogger {

	fun log(context: Context) {
		if (AppPreferences.hasLogUserAppPreference) return
		// The flag is set before sending, so later calls skip both events even if one of them
		// fails.
		AppPreferences.hasLogUserAppPreference = true
		val settings = SettingsHelper(context)
		val customColor = settings.isAppColorChanged()
		sendUserColorEvent {
			// Only a changed app color counts as custom; everything else is reported as default.
			putFromPathKey(EventParam.TYPE, if (customColor) "custom" else "default")
		}
		val simpleMode = settings.isSimpleMode
		sendDashboardModeEvent {
			putFromPathKey(EventParam.TYPE, if (simpleMode) "simple" else "default")
		}
	}
}
