/*
 * Supplies the sizes and text styles for the train inputs. The styles are composable getters that
 * read the theme's composition locals on each access, so they follow the current theme and can
 * only be read during composition. hintStyle is derived from contentStyle.
 */
package railway.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import bus.theme.LocalBusColors
import bus.theme.LocalColorScheme
import bus.theme.LocalDimens
import bus.theme.styleWithColors

object TrainInputDefaults {

    val minHeight = 28.dp

    /**
     * trainInputField uses this as its default minHeight, which becomes the corner radius.
     */
    val iconSize = 75.dp

    val titleStyle: TextStyle
        @Composable get() = styleWithColors(
            style = LocalDimens.current.inputTextStyle.copy(
                color = LocalColorScheme.current.titleText,
                fontWeight = FontWeight.Medium
            ),
            colors = LocalBusColors.current.title
        )

    val hintStyle: TextStyle
        /**
         * hintStyle keeps contentStyle's 18.sp size and 24.sp line height, and swaps only the
         * color and weight.
         */
        @Composable get() = contentStyle.copy(
            color = LocalColorScheme.current.hintText,
            fontWeight = FontWeight.Medium
        )

    val contentStyle: TextStyle
        @Composable get() = styleWithColors(
            style = LocalDimens.current.inputTextStyle.copy(
                color = LocalColorScheme.current.contentText,
                fontSize = 18.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 24.sp
            ),
            colors = LocalBusColors.current.content
        )

}
