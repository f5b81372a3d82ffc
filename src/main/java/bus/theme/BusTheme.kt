/*
 * Wraps app content in a theme built from saved settings and the dark-mode flag. BusTheme reads
 * SettingsHelper for the app colors and font size, picks the bus color scheme, and derives the
 * Material scheme and the text dimensions. It then provides Dimens, BusColors and the scheme as
 * composition locals around MaterialTheme, whose content gets Dimens.defaultText as its default
 * text style. The private default functions supply values for these locals when code is composed
 * outside BusTheme.
 */
package bus.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import app.settings.SettingsHelper
import resources.R

/**
 * Each default runs only when its local is read with no BusTheme above it, and then yields the
 * light-scheme, Normal-size values.
 */
val LocalDimens = compositionLocalOf { defaultDimens() }
val LocalBusColors = compositionLocalOf { defaultBusColors() }
val LocalColorScheme = compositionLocalOf { defaultLightScheme() }

@Composable
fun BusTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Base colors
    val context = LocalContext.current
    val save = SettingsHelper(context)

    // Both branches use the light Material scheme; the dark palette comes from LocalColorScheme
    val baseScheme = if (darkTheme) {
        lightColorScheme()
    } else {
        lightColorScheme()
    }
    // The saved app colors become Material primary and secondary in both modes; only surface and
    // background depend on darkTheme.
    val primary = Color(save.appColorDark)
    val secondary = Color(save.appColorLight)
    // Surface and background come from the scheme chosen by darkTheme, the same one provided below.
    val busScheme = if (darkTheme) darkScheme else lightScheme
    val materialScheme = baseScheme.copy(
        primary = primary,
        secondary = secondary,
        surface = busScheme.background,
        background = busScheme.background
    )

    // Text sizes follow the font size chosen in the settings
    val baseDimens = Dimens(lightScheme)
    // The three size settings differ only in font size: Normal gives 18, Large 24 and Huge 28 for
    // title, subtitle, body and accent text, and each also colors accent text with
    // R.color.text_accent. Other Dimens fields, such as defaultText, keep their base values in
    // every case.
    val dimens = when (save.appFontSize) {
        SettingsHelper.AppFontSize.Large -> baseDimens.copy(
            titleText = baseDimens.titleText.copy(fontSize = 24.textDp),
            subtitleText = baseDimens.subtitleText.copy(fontSize = 24.textDp),
            bodyText = baseDimens.bodyText.copy(fontSize = 24.textDp),
            accentText = baseDimens.accentText.copy(
                fontSize = 24.textDp,
                color = colorResource(R.color.text_accent)
            )
        )

        SettingsHelper.AppFontSize.Huge -> baseDimens.copy(
            titleText = baseDimens.titleText.copy(fontSize = 28.textDp),
            subtitleText = baseDimens.subtitleText.copy(fontSize = 28.textDp),
            bodyText = baseDimens.bodyText.copy(fontSize = 28.textDp),
            accentText = baseDimens.accentText.copy(
                fontSize = 28.textDp,
                color = colorResource(R.color.text_accent)
            )
        )

        SettingsHelper.AppFontSize.Normal -> baseDimens.copy(
            titleText = baseDimens.titleText.copy(fontSize = 18.textDp),
            subtitleText = baseDimens.subtitleText.copy(fontSize = 18.textDp),
            bodyText = baseDimens.bodyText.copy(fontSize = 18.textDp),
            accentText = baseDimens.accentText.copy(
                fontSize = 18.textDp,
                color = colorResource(R.color.text_accent)
            )
        )
    }
    val busColors = rememberBusColors(save.appFontSize)

    CompositionLocalProvider(
        LocalDimens provides dimens,
        LocalBusColors provides busColors,
        LocalColorScheme provides busScheme
    ) {
        MaterialTheme(
            colorScheme = materialScheme,
            typography = busTypography
        ) {
            // This sits inside the outer provider, so LocalDimens.current here already returns the
            // dimens chosen above rather than the default.
            CompositionLocalProvider(
                LocalTextStyle provides LocalDimens.current.defaultText,
                content = content
            )
        }
    }
}

private fun defaultLightScheme(): BusColorScheme = lightScheme
private fun defaultBusColors(): BusColors =
    busColorsFromFontSize(SettingsHelper.AppFontSize.Normal)

private fun defaultDimens(): Dimens = Dimens(lightScheme)


/**
 * This getter is composable, so it works only during composition, where LocalDensity is available.
 */
val Int.textDp: TextUnit
    @Composable
    get() = dpToSp(this, LocalDensity.current)

/**
 * The conversion goes through density so the text keeps its size in dp. With fontScale 1.5, 24.dp
 * becomes 16.sp, and the font scale brings that back to 24 dp on screen, so the system font-size
 * setting does not enlarge these sizes.
 */
fun dpToSp(textSize: Int, density: Density): TextUnit {
    return with(density) { textSize.dp.toSp() }
}
