/*
 * Builds a Compose screen for choosing the app's dark and light colours. ColorScreen wraps
 * everything in BusTheme and a Scaffold and passes the two Int colour states down to
 * ColorScreenContent. That content shows a tappable swatch for each colour, a reset button and two
 * description texts. Each swatch opens HSVColorPickerDialog, and a picked colour is paired with
 * the current value of the other state and sent through setBusTheme. The top bar's overflow menu
 * sends preset pairs from ColorOptions through that same callback, so every colour change reaches
 * the caller as a (dark, light) pair, while onReset is passed through unchanged.
 */
package app.settings.colors

import android.annotation.SuppressLint
import android.graphics.Color.parseColor
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.bus.style.BusTopAppBar
import app.util3.textUnitResource
import bus.R
import bus.theme.BusTheme
import bus.theme.LocalBusColors
import bus.theme.LocalBusTypography
import bus.theme.LocalDimens

/**
 * The other colour is read through .value inside each change lambda, so it is taken when the user
 * picks, not when the screen was composed. Picking a new dark colour therefore pairs it with
 * whatever light colour is current at that moment.
 */
@SuppressLint("UnusedMaterialScaffoldPaddingParameter")
@Composable
private fun ColorScreen(
    foregroundColor: State<Int>,
    backgroundColor: State<Int>,
    setBusTheme: (Color, Color) -> Unit,
    onReset: () -> Unit,
) {
    BusTheme {
        // innerPadding from the Scaffold is applied to the content so the column starts below the
        // top bar instead of underneath it.
        Scaffold(
            topBar = {
                ColorTopAppBar(setBusTheme)
            }
        ) { innerPadding ->
            ColorScreenContent(
                modifier = Modifier.padding(innerPadding),
                foregroundColor = foregroundColor,
                onForegroundColorChange = { newColor ->
                    setBusTheme(newColor, Color(backgroundColor.value))
                },
                backgroundColor = backgroundColor,
                onBackgroundColorChange = { newColor ->
                    setBusTheme(Color(foregroundColor.value), newColor)
                },
                onReset = onReset
            )
        }
    }
}

/**
 * Holds no state of its own. It only lays out the controls and forwards each callback, so all
 * colour state lives with the caller.
 */
@Composable
private fun ColorScreenContent(
    modifier: Modifier = Modifier,
    foregroundColor: State<Int>,
    onForegroundColorChange: (Color) -> Unit,
    backgroundColor: State<Int>,
    onBackgroundColorChange: (Color) -> Unit,
    onReset: () -> Unit
){
    // Padding comes before verticalScroll, so the 20dp margin sits outside the scrolling area and
    // stays fixed while the content scrolls inside it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(20.dp)
            .verticalScroll(rememberScrollState())
    ) {
        // heightIn(min = 10.dp) keeps a gap of at least 10dp above the first swatch.
        Spacer(modifier = Modifier.heightIn(min = 10.dp))

        // 前景色選擇器
        ColorSelectorButton(
            label = "深色 Dark color\n(Click to change)",
            color = foregroundColor,
            onColorChange = onForegroundColorChange
        )

        // 背景色選擇器
        ColorSelectorButton(
            label = "淺色 Light color\n(Click to change)",
            color = backgroundColor,
            onColorChange = onBackgroundColorChange
        )

        // 恢復預設色按鈕
        Text(
            text = "Reset to default colors\n恢復原始色調",
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .widthIn(min = 240.dp)
                .padding(top = 10.dp)
                .shadow(1.dp, RoundedCornerShape(4.dp))
                .background(Color.DarkGray, RoundedCornerShape(4.dp))
                .clickable { onReset() }
                .padding(8.dp),
            color = Color.Black,
            fontSize = LocalDimens.current.bodyText.fontSize,
            textAlign = TextAlign.Center,
            lineHeight = LocalDimens.current.bodyText.lineHeight
        )

        // The explicit fontSize and lineHeight take precedence over the same settings in the body
        // style, so only the style's remaining attributes take effect. The second description
        // below repeats this setup.
        Text(
            text = stringResource(id = R.string.color_settings_description_1),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            color = LocalBusColors.current.descriptionText,
            fontSize = LocalDimens.current.bodyText.fontSize,
            textAlign = TextAlign.Center,
            lineHeight = LocalDimens.current.bodyText.lineHeight,
            style = LocalBusTypography.current.body
        )

        Text(
            text = stringResource(id = R.string.color_settings_description_2),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            color = LocalBusColors.current.descriptionText,
            fontSize = LocalDimens.current.bodyText.fontSize,
            textAlign = TextAlign.Center,
            lineHeight = LocalDimens.current.bodyText.lineHeight,
            style = LocalBusTypography.current.body
        )
    }
}

/**
 * The swatch's background reads color.value, so it redraws whenever the caller's state changes.
 * That includes changes made through the top bar menu or the reset button.
 */
@Composable
private fun ColorSelectorButton(label: String, color: State<Int>, onColorChange: (Color) -> Unit) {
    // The remembered flag is local to each button instance, so the dark and light swatches open
    // their dialogs independently.
    var expanded by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 100.dp)
            .background(Color(color.value))
            .clickable { expanded = true },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = LocalBusColors.current.labelText,
            fontSize = LocalDimens.current.bodyText.fontSize,
            textAlign = TextAlign.Center,
            lineHeight = LocalDimens.current.bodyText.lineHeight
        )
    }
    // The picker stays open until it reports a result; a null result only closes it
    if (expanded) {
        // The dialog starts from the swatch's current colour. Closing it always clears expanded,
        // and onColorChange runs only when a non-null colour comes back.
        HSVColorPickerDialog(
            color = Color(color.value),
            onDismiss = { selectedColor ->
                selectedColor?.let(onColorChange)
                expanded = false
            }
        )
    }
}

@Composable
private fun ColorTopAppBar(onColorSelected: (Color, Color) -> Unit) {
    // Tracks whether the overflow menu is open. The icon button sets it, and dismissing the menu
    // or picking an item clears it.
    var menuExpanded by remember { mutableStateOf(false) }

    BusTopAppBar(
        title = stringResource(id = R.string.color_settings_title),
        actions = {
            IconButton(onClick = { menuExpanded = true }) {
                Icon(Icons.Default.MoreVert, contentDescription = null)
            }
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false }
            ) {
                // Each option's name is a string resource id, and its colorDark and colorLight
                // strings go through parseColor. parseColor throws IllegalArgumentException on a
                // string it cannot parse. The menu is closed before the pair is handed to
                // onColorSelected.
                ColorOptions.colorOptions.forEach { color ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = stringResource(id = color.name),
                                fontSize = textUnitResource(R.dimen.dropdown_menu_text_size)
                            )
                        },
                        onClick = {
                            menuExpanded = false
                            onColorSelected(
                                Color(parseColor(color.colorDark)),
                                Color(parseColor(color.colorLight))
                            )
                        }
                    )
                }
            }
        }
    )
}
