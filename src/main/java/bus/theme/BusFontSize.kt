/*
 * Maps the app-wide font size setting to a table of six text sizes, each paired with a line
 * height, and applies one entry to a TextStyle. createBusFontSize builds the table in textDp units
 * for use inside composition, while createBusFontSizeInSp holds the same numbers as sp.
 * applyBusFont then takes one entry from either table and stamps it onto an existing style.
 */
package bus.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

import app.settings.SettingsHelper.AppFontSize

/**
 * The slots keep their names at every setting while their values grow with it, and appFontSize
 * records which setting produced the table.
 */
data class BusFontSize(
    val f12: FontSize,
    val f14: FontSize,
    val f16: FontSize,
    val f18: FontSize,
    val f20: FontSize,
    val f24: FontSize,
    val appFontSize: AppFontSize,
)

@Composable
fun TextStyle.applyBusFont(
    fontSize: FontSize
): TextStyle {
    /**
     * Only size and line height change; weight, color, family and every other attribute of the
     * receiver carry over.
     */
    return this.copy(
        fontSize = fontSize.size,
        lineHeight = fontSize.lineHeight
    )
}

@Composable
fun createBusFontSize(config: AppFontSize): BusFontSize {
    // As a returned when expression it must cover every AppFontSize value, so a new setting needs
    // a branch here and in createBusFontSizeInSp.
    return when (config) {
        AppFontSize.Normal -> BusFontSize(
            f12 = FontSize(
                12.textDp,
                16.textDp
            ),
            f14 = FontSize(
                14.textDp,
                20.textDp
            ),
            f16 = FontSize(
                16.textDp,
                24.textDp
            ),
            f18 = FontSize(
                18.textDp,
                24.textDp
            ),
            f20 = FontSize(
                20.textDp,
                28.textDp
            ),
            f24 = FontSize(
                24.textDp,
                32.textDp
            ),
            appFontSize = config
        )

        // Each slot grows by 4 over Normal, so f12 renders at 16 with a 24 line height, matching
        // Normal f16.
        AppFontSize.Large -> BusFontSize(
            f12 = FontSize(
                16.textDp,
                24.textDp
            ),
            f14 = FontSize(
                18.textDp,
                24.textDp
            ),
            f16 = FontSize(
                20.textDp,
                28.textDp
            ),
            f18 = FontSize(
                22.textDp,
                28.textDp
            ),
            f20 = FontSize(
                24.textDp,
                32.textDp
            ),
            f24 = FontSize(
                28.textDp,
                36.textDp
            ),
            appFontSize = config
        )

        // Sizes grow by 4 over Large except f24, which jumps 6 from 28 to 34 with a 40 line
        // height.
        AppFontSize.Huge -> BusFontSize(
            f12 = FontSize(
                20.textDp,
                24.textDp
            ),
            f14 = FontSize(
                22.textDp,
                28.textDp
            ),
            f16 = FontSize(
                24.textDp,
                32.textDp
            ),
            f18 = FontSize(
                26.textDp,
                32.textDp
            ),
            f20 = FontSize(
                28.textDp,
                36.textDp
            ),
            f24 = FontSize(
                34.textDp,
                40.textDp
            ),
            appFontSize = config
        )
    }
}

// Same sizes as createBusFontSize, but in plain sp so it can be used outside composition.
fun createBusFontSizeInSp(config: AppFontSize): BusFontSize {
    // These values must stay in step with the branches of createBusFontSize, since nothing in this
    // code ties the two tables together.
    return when (config) {
        AppFontSize.Normal -> BusFontSize(
            f12 = FontSize(12.sp, 16.sp),
            f14 = FontSize(14.sp, 20.sp),
            f16 = FontSize(16.sp, 24.sp),
            f18 = FontSize(18.sp, 24.sp),
            f20 = FontSize(20.sp, 28.sp),
            f24 = FontSize(24.sp, 32.sp),
            appFontSize = config
        )
        AppFontSize.Large -> BusFontSize(
            f12 = FontSize(16.sp, 24.sp),
            f14 = FontSize(18.sp, 24.sp),
            f16 = FontSize(20.sp, 28.sp),
            f18 = FontSize(22.sp, 28.sp),
            f20 = FontSize(24.sp, 32.sp),
            f24 = FontSize(28.sp, 36.sp),
            appFontSize = config
        )
        AppFontSize.Huge -> BusFontSize(
            f12 = FontSize(20.sp, 24.sp),
            f14 = FontSize(22.sp, 28.sp),
            f16 = FontSize(24.sp, 32.sp),
            f18 = FontSize(26.sp, 32.sp),
            f20 = FontSize(28.sp, 36.sp),
            f24 = FontSize(34.sp, 40.sp),
            appFontSize = config
        )
    }
}
