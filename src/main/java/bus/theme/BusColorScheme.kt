package bus.theme

import androidx.compose.ui.graphics.Color

/**
 * The colour roles of the app's light and dark schemes (see BusColorSchemes).
 */
data class BusColorScheme(
    val background: Color,
    val textViewPrimary: Color,
    val transparentFontPrimary: Color,
    val transparentFontSecondary: Color,
    val font_primary: Color,
    val text_primary: Color,
    val text_secondary: Color,
    val transparentFontTernary: Color,
    val colorSoftPrimary: Color,
    val bgViewPrimary: Color,
    val bgViewSecondary: Color,
    val bgViewTernary: Color,
    val card_primary: Color,
    val card_secondary: Color,
    val checkboxPrimary: Color,
    val error_primary: Color,
    val error_secondary: Color,
    val error_ternary: Color,
    val disabled_primary: Color,
    val disabled_secondary: Color,
    val disabled_ternary: Color,
    val green_primary: Color,
    val green_secondary: Color,
    val green_ternary: Color,
    val green_Quaternary: Color,
    val bg_blue: Color,
    val bgCard1Primary: Color,
    val bgCard1Secondary: Color,
    val bgCard1Ternary: Color,
    val bgCard1Quaternary: Color,
    val red_primary: Color,
    val date_primary: Color,
    val tabPrimary: Color,
    val bg_card_primary: Color,
    val date_secondary: Color,
) {
    // Text and icons take the roles each scheme sets to its text shades (navy and slate on the
    // light scheme's white, pale on the dark scheme's black); text_primary and text_secondary are
    // pale on the light scheme.
    val textPrimary: Color get() = bgCard1Primary
    val textSecondary: Color get() = bgCard1Secondary
    val menuBackground: Color get() = background
    val primary: Color get() = font_primary
    val divider: Color get() = disabled_ternary
    val textAlert: Color get() = red_primary
    val iconTint: Color get() = bgCard1Secondary
}
