/*
 * Collects the fixed sizes, font sizes and colours used by the settings screens. Each value is a
 * getter, so it is rebuilt on each read. Only the account title colour needs composition, because
 * it reads LocalBusColors.
 */
package settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import bus.theme.LocalBusColors

internal object SettingsDefaults {
    val horizontalPadding get() = 16.dp

    val rowHeight get() = 60.dp

    val accentColor get() = Color(0xFF_97_9B_A7L)

    val primaryTextColor get() = Color.Black.copy(alpha = 0.87f)

    val secondaryTextColor get() = Color.Black.copy(alpha = 0.6f)

    val titleFontSize get() = 20.sp

    val subtitleFontSize get() = 14.sp

    val headlineFontSize get() = 21.sp

    val bodyFontSize get() = 17.sp

    val captionFontSize get() = 13.sp

    val accountTitleTextColor
        @Composable
        get() = LocalBusColors.current.labelText
}
