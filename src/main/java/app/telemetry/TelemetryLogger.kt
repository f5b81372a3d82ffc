package app.telemetry

import android.content.Context
import app.analytics2.EventParam
import app.estimation.AppPreferences
import app.settings.SettingsHelper
import app.util3.telemetryLogDashboardMode
import app.util3.telemetryLogUserColor

class TelemetryLogger {

	fun logSettings(context: Context) {
		// One-shot: the flag is set before logging, so a failure below is never retried.
		if (AppPreferences.hasLogUserApp) return
		AppPreferences.hasLogUserApp = true
		val settings = SettingsHelper(context)
		val customColor = settings.isAppColorChanged
		telemetryLogUserColor {
			putFromPathKey(EventParam.TYPE, if (customColor) "custom" else "default")
		}
		val simpleMode = settings.isSimpleMode
		telemetryLogDashboardMode {
			putFromPathKey(EventParam.TYPE, if (simpleMode) "simple" else "default")
		}
	}
}
