/*
 * Builds the two fixed color schemes, light and dark, by giving every BusColorScheme slot a
 * BusPalette color. BusTheme picks one of them from its darkTheme flag, provides it through
 * LocalColorScheme, and copies its background slot into the Material surface and background. Many
 * slots share one palette color, so changing a BusPalette value recolors every slot that names it,
 * in one scheme or both.
 */
package bus.theme

/**
 * Used when BusTheme gets darkTheme = false, and also the fallback value of LocalColorScheme when
 * it is read outside BusTheme. BusTheme always builds Dimens from this scheme, even in dark mode,
 * so any color Dimens takes from its scheme comes from here in both modes.
 */
val lightScheme = BusColorScheme(
    background = BusPalette.white,
    textViewPrimary = BusPalette.white,
    transparentFontPrimary = BusPalette.white,
    transparentFontSecondary = BusPalette.white,
    font_primary = BusPalette.lightOrange,
    text_primary = BusPalette.paleYellow,
    text_secondary = BusPalette.white,
    transparentFontTernary = BusPalette.paleYellow,
    colorSoftPrimary = BusPalette.paleYellow,
    bgViewPrimary = BusPalette.peach,
    bgViewSecondary = BusPalette.cream,
    bgViewTernary = BusPalette.olive,
    card_primary = BusPalette.navy,
    card_secondary = BusPalette.slateBlue,
    checkboxPrimary = BusPalette.olive,
    error_primary = BusPalette.white,
    error_secondary = BusPalette.red,
    error_ternary = BusPalette.coral,
    disabled_primary = BusPalette.red,
    disabled_secondary = BusPalette.white,
    disabled_ternary = BusPalette.grayLight,
    green_primary = BusPalette.coral,
    green_secondary = BusPalette.red,
    green_ternary = BusPalette.red,
    green_Quaternary = BusPalette.grayLight,
    bg_blue = BusPalette.coral,
    bgCard1Primary = BusPalette.navy,
    bgCard1Secondary = BusPalette.slateBlue,
    bgCard1Ternary = BusPalette.olive,
    bgCard1Quaternary = BusPalette.white,
    red_primary = BusPalette.red,
    date_primary = BusPalette.peach,
    tabPrimary = BusPalette.lightOrange,
    bg_card_primary = BusPalette.grayLight,
    date_secondary = BusPalette.white
)

/**
 * Provided through LocalColorScheme only when BusTheme gets darkTheme = true; Material surface and
 * background then come from here too.
 */
val darkScheme = BusColorScheme(
    background = BusPalette.black,
    textViewPrimary = BusPalette.charcoal,
    transparentFontPrimary = BusPalette.indigo,
    transparentFontSecondary = BusPalette.navy,
    font_primary = BusPalette.charcoal,
    text_primary = BusPalette.violet,
    text_secondary = BusPalette.white,
    transparentFontTernary = BusPalette.violet,
    colorSoftPrimary = BusPalette.violet,
    bgViewPrimary = BusPalette.peach,
    bgViewSecondary = BusPalette.steel,
    bgViewTernary = BusPalette.silver,
    card_primary = BusPalette.paleYellow,
    card_secondary = BusPalette.blush,
    checkboxPrimary = BusPalette.silver,
    error_primary = BusPalette.white,
    error_secondary = BusPalette.orange,
    error_ternary = BusPalette.olive,
    disabled_primary = BusPalette.red,
    disabled_secondary = BusPalette.white,
    disabled_ternary = BusPalette.gray,
    green_primary = BusPalette.olive,
    green_secondary = BusPalette.orange,
    green_ternary = BusPalette.orange,
    green_Quaternary = BusPalette.gray,
    bg_blue = BusPalette.olive,
    bgCard1Primary = BusPalette.paleYellow,
    bgCard1Secondary = BusPalette.blush,
    bgCard1Ternary = BusPalette.silver,
    bgCard1Quaternary = BusPalette.white,
    red_primary = BusPalette.orange,
    date_primary = BusPalette.salmon,
    tabPrimary = BusPalette.charcoal,
    bg_card_primary = BusPalette.indigo,
    date_secondary = BusPalette.white
)
