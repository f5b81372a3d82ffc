package widget

import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Text field colours of a search bar: one container, text, cursor and indicator colour whether
 * focused or not.
 */
@Composable
fun TextFieldDefaults.searchBarColors(
    containerColor: Color,
    textColor: Color,
    cursorColor: Color,
    indicatorColor: Color,
): TextFieldColors = colors(
    focusedContainerColor = containerColor,
    unfocusedContainerColor = containerColor,
    focusedTextColor = textColor,
    unfocusedTextColor = textColor,
    cursorColor = cursorColor,
    focusedIndicatorColor = indicatorColor,
    unfocusedIndicatorColor = indicatorColor,
)
