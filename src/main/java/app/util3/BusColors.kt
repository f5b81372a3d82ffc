/*
 * Compose helpers that build Material 3 button and text field color sets from a few colors. The
 * button helper passes its colors straight to the default builder. The text field helper uses one
 * color per role across every state.
 */
package app.util3

import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Disabled colors default to the enabled ones, so the disabled state looks the same unless it is
 * overridden. Arguments go to ButtonDefaults.buttonColors as container, content, disabled container, disabled content.
 */
@Composable
fun ButtonDefaults.busColor(
    containerColor: Color,
    disabledContainerColor: Color = containerColor,
    contentColor: Color,
    disabledContentColor: Color = contentColor
): ButtonColors {
    return ButtonDefaults.buttonColors(containerColor, contentColor, disabledContainerColor, disabledContentColor)
}

/**
 * Text, container, cursor and indicator each get the same color in the focused, unfocused,
 * disabled and error states, so a field looks the same in all of them. Selection colors are passed
 * as null.
 */
@Composable
fun TextFieldDefaults.busColors(
    containerColor: Color,
    textColor: Color,
    cursorColor: Color,
    indicatorColor: Color
): TextFieldColors {
    return TextFieldDefaults.colors(
        focusedTextColor = textColor,
        unfocusedTextColor = textColor,
        disabledTextColor = textColor,
        errorTextColor = textColor,
        focusedContainerColor = containerColor,
        unfocusedContainerColor = containerColor,
        disabledContainerColor = containerColor,
        errorContainerColor = containerColor,
        cursorColor = cursorColor,
        errorCursorColor = cursorColor,
        selectionColors = null,
        focusedIndicatorColor = indicatorColor,
        unfocusedIndicatorColor = indicatorColor,
        errorIndicatorColor = indicatorColor,
        disabledIndicatorColor = indicatorColor
    )
}
