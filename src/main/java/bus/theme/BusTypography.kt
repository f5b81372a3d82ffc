/*
 * Defines the app font family and a Material typography that uses it in every text style; BusTheme
 * passes busTypography to MaterialTheme.
 */
package bus.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import fonts.R

/**
 * Upright files are matched by weight; the italic file is registered at the default Normal weight.
 */
val textStyles = FontFamily(
    Font(R.font.regular, FontWeight.Normal),
    Font(R.font.medium, FontWeight.Medium),
    Font(R.font.bold, FontWeight.Bold),
    Font(R.font.semi_bold, FontWeight.SemiBold),
    Font(R.font.light, FontWeight.Light),
    Font(R.font.thin, FontWeight.Thin),
    Font(R.font.extra_light, FontWeight.ExtraLight),
    Font(R.font.black, FontWeight.Black),
    Font(R.font.italic, style = FontStyle.Italic)
)


private val emptyTypography = Typography()

/**
 * Keeps the size and weight of the given style, swaps in the bus font family, removes letter
 * spacing, and sets the line height to 1.em, which equals the font size. For example, the default
 * bodyLarge at 16.sp gets a 16.sp line height.
 */
private fun withBusFont(style: TextStyle): TextStyle {
    return style.copy(
        fontFamily = textStyles,
        letterSpacing = 0.em,
        lineHeight = 1.em
    )
}


/**
 * All fifteen Material 3 styles go through withBusFont, so none keeps the default font family or
 * spacing.
 */
val busTypography = emptyTypography.copy(
    displayLarge = withBusFont(emptyTypography.displayLarge),
    displayMedium = withBusFont(emptyTypography.displayMedium),
    displaySmall = withBusFont(emptyTypography.displaySmall),
    headlineLarge = withBusFont(emptyTypography.headlineLarge),
    headlineMedium = withBusFont(emptyTypography.headlineMedium),
    headlineSmall = withBusFont(emptyTypography.headlineSmall),
    titleLarge = withBusFont(emptyTypography.titleLarge),
    titleMedium = withBusFont(emptyTypography.titleMedium),
    titleSmall = withBusFont(emptyTypography.titleSmall),
    bodyLarge = withBusFont(emptyTypography.bodyLarge),
    bodyMedium = withBusFont(emptyTypography.bodyMedium),
    bodySmall = withBusFont(emptyTypography.bodySmall),
    labelLarge = withBusFont(emptyTypography.labelLarge),
    labelMedium = withBusFont(emptyTypography.labelMedium),
    labelSmall = withBusFont(emptyTypography.labelSmall)
)
