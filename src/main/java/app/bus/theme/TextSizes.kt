/*
 * Holds one TextStyle per text role, setting only font size and line height, from 18/24 sp for
 * titles down to 12/16 sp for tags. Composables read these styles through LocalTextSizes.
 */
package app.bus.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/** Text sizes of the app's screens, by role. */
data class TextSizes(
    val title: TextStyle = TextStyle(fontSize = 18.sp, lineHeight = 24.sp),
    val body: TextStyle = TextStyle(fontSize = 16.sp, lineHeight = 22.sp),
    val label: TextStyle = TextStyle(fontSize = 14.sp, lineHeight = 18.sp),
    val tag: TextStyle = TextStyle(fontSize = 12.sp, lineHeight = 16.sp),
    val button: TextStyle = TextStyle(fontSize = 14.sp, lineHeight = 18.sp),
)

/**
 * Being static, a newly provided value recomposes the whole subtree under the provider. Without a
 * provider, the defaults apply.
 */
val LocalTextSizes = staticCompositionLocalOf { TextSizes() }
