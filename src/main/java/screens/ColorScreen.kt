/*
 * Shows the colour settings, using remembered state to track whether the dark or the light colour
 * is being edited and reading that colour's State on each composition. Two platform views, a wheel
 * and a value slider, show that colour and are joined through a one-slot array. The slider's
 * listener rebuilds both colours and passes them to applyColorFn. The swatches only switch which
 * colour is edited, and the button hands reset to the caller.
 */
package screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.settings.colors.ColorActivity
import com.quatador.mobile.client.android.abu.bus.settings.colors.ui.HSVColorWheel
import com.quatador.mobile.client.android.abu.bus.settings.colors.ui.HSVValueSlider

/**
 * The colour settings page: pick which of the two app colours to edit, choose it on the hue and
 * saturation wheel and the brightness slider; every change is applied at once through
 * [applyColorFn] (dark, light), and [resetFn] restores the defaults.
 */
@Composable
fun showColorScreen(
    appColorDark: State<Int>,
    appColorLight: State<Int>,
    applyColorFn: (Color, Color) -> Unit,
    resetFn: () -> Unit,
) {
    // Starts on the dark colour; remember keeps the choice across recompositions but not across a
    // configuration change.
    var editingDark by remember { mutableStateOf(true) }
    // The lambda reads editingDark when it runs, so a colour reported after switching swatches
    // goes to the newly chosen slot; the other slot is refilled from its own State so it stays
    // unchanged.
    val listener = ColorActivity.ColorChangeListener { color ->
        if (editingDark) {
            // Color(Int) treats the value as packed ARGB, so a reported 0xFF112233 becomes an
            // opaque colour; the light colour is passed through as stored.
            applyColorFn(Color(color), Color(appColorLight.value))
        } else {
            applyColorFn(Color(appColorDark.value), Color(color))
        }
    }
    // Reading .value during composition ties this composable to both States, so a change to the
    // edited colour recomposes it and re-runs the view updates below.
    val current = if (editingDark) appColorDark.value else appColorLight.value
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text(stringResource(R.string.color_settings_title))
        Text(stringResource(R.string.color_settings_description_1))
        Text(stringResource(R.string.color_settings_description_2))
        Row(Modifier.padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Each swatch shows its own stored colour, and selected marks the one being edited.
            ColorChoice(stringResource(R.string.color_settings_dark), appColorDark.value, editingDark) { editingDark = true }
            ColorChoice(stringResource(R.string.color_settings_light), appColorLight.value, !editingDark) { editingDark = false }
        }
        // The wheel picks hue and saturation and hands them to the slider, which adds the
        // brightness and reports the final colour.
        val slider = remember { arrayOfNulls<HSVValueSlider>(1) }
        // The factory runs once, while update runs again on recomposition, reattaching the
        // listener and pushing current. slider[0] is null until the slider's factory has run, and
        // the safe call drops any pick made before then.
        AndroidView(
            factory = { HSVColorWheel(it) },
            update = { wheel ->
                wheel.listener = ColorActivity.ColorChangeListener { slider[0]?.setColor(it, true) }
                wheel.setColor(current)
            },
            modifier = Modifier.fillMaxWidth().aspectRatio(1f)
        )
        // The factory stores the view in the remembered slot so the wheel's listener can reach it.
        // Here setColor gets false, while the wheel's forwarding call passes true.
        AndroidView(
            factory = { HSVValueSlider(it).also { view -> slider[0] = view } },
            update = { view ->
                // Showing the stored colour must not report it back as a new choice.
                view.listener = null
                view.setColor(current, false)
                view.listener = listener
            },
            modifier = Modifier.fillMaxWidth().height(40.dp).padding(top = 8.dp)
        )
        // resetFn is passed straight to the button; this screen does not change either colour on
        // reset.
        Button(onClick = resetFn, modifier = Modifier.padding(top = 12.dp)) {
            Text(stringResource(R.string.color_settings_reset))
        }
    }
}

/**
 * One swatch-and-label row; the whole row is clickable, not only the swatch.
 */
@Composable
private fun ColorChoice(label: String, color: Int, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        // A 32 dp square filled with the stored ARGB colour.
        val swatch = Modifier.size(32.dp).background(Color(color))
        // Only the selected swatch gets the 3 dp black border, so exactly one of the two is marked
        // at a time.
        androidx.compose.foundation.layout.Box(
            if (selected) swatch.border(3.dp, Color.Black) else swatch
        )
        Text(label, Modifier.padding(start = 8.dp))
    }
}
