/*
 * Concrete application: it names the app BusTrackerTaipei for the user agent, adds startup metrics
 * and analytics before the shared setup, then forces the light theme.
 */
package com.quatador.mobile.client.android.abu.bus

import app.analytics.Analytics2
import androidx.appcompat.app.AppCompatDelegate
import app.settings.AppLaunchTimer

class BusApplication : BaseApplication(false) {
    override fun onCreate() {
        // Runs before super.onCreate, so ahead of AppLaunchTimer.markAppStart in the base class.
        AppLaunchTimer.recordStartupMetrics(this)
        Analytics2.initialize(this)
        super.onCreate()
        AppLaunchTimer.markContentReady()
        // Always use the light theme
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }

    override val appName: String
        get() = "BusTrackerTaipei"
}
