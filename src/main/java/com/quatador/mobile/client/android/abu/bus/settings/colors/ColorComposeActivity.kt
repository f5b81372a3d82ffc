/*
 * Shows a Compose color settings screen backed by a BikeStationRepository that is created in
 * onCreate. The screen reads the express and ADA colors as lifecycle-aware state from the
 * repository's flows. It writes them back through setAllColors as ARGB ints, or clears them
 * through clearAppColors. onResume reloads the colors and onPause saves them, so edits are stored
 * whenever the activity leaves the foreground.
 */
package com.quatador.mobile.client.android.abu.bus.settings.colors

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import base.BaseComposeActivity
import colorsettings.ColorSettingsScreen
import com.quatador.mobile.client.android.abu.bus.R
import app.notificationcenter.showMessage
import app.bus.repository.BikeStationRepository

class ColorComposeActivity : BaseComposeActivity() {
    private lateinit var settingsHelper: BikeStationRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This field must be assigned before setContent, because the composition and both
        // lifecycle hooks read this lateinit field.
        settingsHelper = BikeStationRepository(this)

        setContent {
            val onExpressEnabled = settingsHelper.expressColorFlow().collectAsStateWithLifecycle()
            val onAdaEnabled = settingsHelper.adaColorFlow().collectAsStateWithLifecycle()

            ColorSettingsScreen(
                onExpressEnabled,
                onAdaEnabled,
                ::setAllColors,
                settingsHelper::clearAppColors,
            )
        }
    }

    private fun setAllColors(
        ex: Color,
        ada: Color,
    ) {
        settingsHelper.setExpressColor(ex.toArgb())
        settingsHelper.setAdaColor(ada.toArgb())
    }

    override fun onPause() {
        super.onPause()
        settingsHelper.saveColors()
        // isFinishing is true only when the activity is closing, so the message appears on exit
        // rather than on every pause.
        if (isFinishing) {
            showMessage(R.string.color_settings_message)
        }
    }

    override fun onResume() {
        super.onResume()
        settingsHelper.reloadColors()
    }
}
