/*
 * Every style derives from defaultText, so passing a custom defaultText also changes the four 18
 * sp styles unless they are passed too. Only accentText takes the scheme's font_primary instead of
 * textPrimary.
 */
package bus.theme

import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Text styles of the app, coloured from the given scheme; BusTheme resizes them to the chosen
 * font size.
 */
data class Dimens(
    val scheme: BusColorScheme,
    val defaultText: TextStyle = TextStyle(
        color = scheme.textPrimary,
        fontFamily = textStyles,
        fontSize = 16.sp,
        lineHeight = 24.sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    ),
    val titleText: TextStyle = defaultText.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold),
    val subtitleText: TextStyle = defaultText.copy(fontSize = 18.sp, fontWeight = FontWeight.Medium),
    val bodyText: TextStyle = defaultText.copy(fontSize = 18.sp),
    val accentText: TextStyle = defaultText.copy(fontSize = 18.sp, color = scheme.font_primary),
) {
    /**
     * The same style as bodyText, an 18 sp copy of defaultText.
     */
    val body: TextStyle get() = bodyText
}
