/*
 * Hosts a Compose color screen that shows the stored dark and light app colors and writes the
 * user's choice back through SettingsHelper. The helper is created in onCreate, and its listeners
 * are registered only while the activity is resumed. When the activity is finishing, GuidProvider
 * is also notified.
 */
package com.quatador.mobile.client.android.abu.bus.settings.colors

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.base.BaseActivity
import resources.ResourceIds
import screens.showColorScreen
import app.settings.SettingsHelper
import util.GuidProvider

class ColorActivity : BaseActivity() {

    fun interface ColorChangeListener {
        fun onColorChanged(color: Int)
    }

    /**
     * Assigned in onCreate, so onResume and onPause depend on onCreate having run first.
     */
    private lateinit var settingsHelper: SettingsHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        settingsHelper = SettingsHelper(this)
        setContent {
            // Both flows are collected with lifecycle awareness, so the screen recomposes whenever
            // either stored color changes.
            val appColorDark = settingsHelper.appColorDarkFlow.collectAsStateWithLifecycle()
            val appColorLight = settingsHelper.appColorLightFlow.collectAsStateWithLifecycle()

            showColorScreen(
                appColorDark = appColorDark,
                appColorLight = appColorLight,
                applyColorFn = ::setAllColors,
                resetFn = settingsHelper::clearAppColorPrefs
            )
        }
    }

    override fun onResume() {
        super.onResume()
        settingsHelper.registerListeners()
    }

    override fun onPause() {
        super.onPause()
        settingsHelper.unregisterListeners()

        // isFinishing tells a real exit apart from a pause such as going to the background, so
        // handleFinish runs only when the activity is ending.
        if (this.isFinishing) {
            GuidProvider.handleFinish(
                this,
                ResourceIds.colorSettings
            )
        }
    }

    /**
     * Compose colors are converted to ARGB ints before they are stored.
     */
    private fun setAllColors(darkColor: Color, lightColor: Color) {
        settingsHelper.appColorDark = darkColor.toArgb()
        settingsHelper.appColorLight = lightColor.toArgb()
    }
}
