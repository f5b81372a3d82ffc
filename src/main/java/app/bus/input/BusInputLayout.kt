/*
 * Renders a single-line Material 3 text field with a floating label, an underline and a helper
 * line, and checks each edit against an ordered list of rules. Each keystroke is upper-cased when
 * caps is set, stored in local state, checked by toHelperText, and reported to onValueChange with
 * a validity flag. When a rule fails, its message replaces the helper text, and the cursor,
 * underline, label, helper line and trailing icon switch to the error color. Losing focus clears
 * the error state and restores the helper text, and every focus change is passed on through
 * onFocused.
 */
package app.bus.input

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.ZeroCornerSize
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.bus.R
import bus.theme.LocalBusColors
import kotlinx.collections.immutable.ImmutableList

/**
 * value is read only on the first composition, so later changes to it do not reach the field.
 * touched keeps the helper line's space reserved even when it has no text to show.
 */
@Suppress("LongParameterList")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BusInputLayout(
    value: String = "",
    labelText: String,
    helperText: String,
    isEnable: Boolean = true,
    caps: Boolean = false,
    touched: Boolean = false,
    testTag: String = "",
    validators: ImmutableList<TextProvider>,
    focusRequester: FocusRequester = FocusRequester(),
    onFocused: (Boolean) -> Unit = {},
    onValueChange: (String, Boolean) -> Unit
) {
    // The field keeps its own copy in remembered state, and caps upper-cases this initial value
    // the same way it does edits.
    var inputValue by remember { mutableStateOf(if (caps) value.uppercase() else value) }
    var inputActive by remember { mutableStateOf(false) }
    // True means no rule currently fails, despite the name; it starts true so the field shows no
    // error before the first edit.
    var inputTouched by remember { mutableStateOf(true) }
    // After the first edit this holds either a failing rule's message or an empty string, so the
    // original helper text returns only when focus leaves.
    var help by remember { mutableStateOf(helperText) }
    // The text field, its indicator line and the decoration box share this source so that all
    // three react to the same focus and press state.
    val interactionSource = remember { MutableInteractionSource() }

    val color = LocalBusColors.current.primary
    val colorDisable = LocalBusColors.current.disabled
    val colorError = LocalBusColors.current.error
    val fontSize = 16.sp
    val helperFontSize = 12.sp

    val context = LocalContext.current

    // Only the cursor and the focused underline switch to the error color here; the containers are
    // transparent, so any background comes from the surrounding layout.
    val colors = TextFieldDefaults.colors(
        cursorColor = if (!inputTouched) colorError else color,
        errorCursorColor = if (!inputTouched) colorError else color,
        focusedIndicatorColor = if (!inputTouched) colorError else color,
        focusedContainerColor = Color.Transparent,
        unfocusedContainerColor = Color.Transparent,
        errorContainerColor = Color.Transparent,
        disabledContainerColor = Color.Transparent,
        unfocusedIndicatorColor = colorDisable,
        errorTrailingIconColor = colorError
    )

    // TextStyle.Default has no color set, so the lambda always supplies one: the enabled or the
    // disabled text color from colors.
    val textColor = TextStyle.Default.color.takeOrElse {
        if (isEnable) colors.focusedTextColor else colors.disabledTextColor
    }
    val textStyle = LocalTextStyle.current.merge(TextStyle(color = textColor, fontSize = fontSize))

    Column {
        val spacing = 6.dp

        BasicTextField(
            value = inputValue,
            enabled = isEnable,
            modifier = with(TextFieldDefaults) {
                // This chain runs inside with(TextFieldDefaults) because indicatorLine, MinWidth
                // and MinHeight are members of that object.
                Modifier
                    .background(
                        color = if (isEnable) colors.focusedContainerColor else colors.focusedContainerColor,
                        shape = MaterialTheme.shapes.extraSmall.copy(
                            bottomEnd = ZeroCornerSize,
                            bottomStart = ZeroCornerSize
                        )
                    )
                    .indicatorLine(
                        enabled = isEnable,
                        isError = false,
                        interactionSource = interactionSource,
                        colors = colors
                    )
                    .defaultMinSize(minWidth = MinWidth, minHeight = MinHeight)
            }
                .onFocusChanged {
                    // This callback also fires when focus is gained, so the reset below runs only
                    // when focus is lost.
                    inputActive = it.isFocused
                    // Leaving the field resets the helper text and the error state
                    if (!inputActive) {
                        help = helperText
                        inputTouched = true
                    }
                    onFocused(inputActive)
                }
                .focusRequester(focusRequester)
                .testTag(testTag),
            cursorBrush = SolidColor(colors.cursorColor),
            onValueChange = {
                val newValue = if (caps) it.uppercase() else it
                inputValue = newValue
                help = validators.toHelperText(context, inputValue)
                inputTouched = help.isEmpty()

                onValueChange(inputValue, inputTouched)
            },
            textStyle = textStyle,
            singleLine = true,
            interactionSource = interactionSource,
            decorationBox = { innerTextField ->
                TextFieldDefaults.DecorationBox(
                    value = inputValue,
                    innerTextField = {
                        Column(modifier = Modifier.padding(top = spacing)) {
                            innerTextField()
                        }
                    },
                    enabled = true,
                    singleLine = true,
                    visualTransformation = VisualTransformation.None,
                    interactionSource = interactionSource,
                    isError = !inputTouched,
                    label = {
                        Text(
                            text = labelText,
                            color = if (inputActive) {
                                // An unfocused label is always drawn in the disabled color, even
                                // while a rule fails, because leaving the field resets
                                // inputTouched to true.
                                if (!inputTouched) colorError else color
                            } else {
                                colorDisable
                            },
                            fontSize = if (inputActive) {
                                // The label shrinks while the field is focused or holds text. It
                                // is full size only when the field is empty and unfocused: an
                                // empty field out of focus shows it at 16 sp, and a field holding
                                // text shows it at 12 sp.
                                helperFontSize
                            } else if (inputValue.isEmpty()) {
                                fontSize
                            } else {
                                helperFontSize
                            }
                        )
                    },
                    placeholder = null,
                    leadingIcon = null,
                    trailingIcon = {
                        if (!inputTouched) {
                            // The error icon is drawn only while a rule fails; otherwise the
                            // trailing slot stays empty.
                            Icon(
                                painter = painterResource(R.drawable.ic_error),
                                contentDescription = null,
                                modifier = Modifier.padding(top = spacing)
                            )
                        }
                    },
                    colors = colors,
                    contentPadding = PaddingValues()
                )
            }
        )

        // Helper or error text shows only while the field is focused. For example, if an edit
        // fails a rule and focus then leaves, help is reset and nothing shows.
        val message = if (inputActive) help else ""
        // When touched is true and there is no message, an empty Text is still composed, so the
        // space below the field stays reserved.
        if (message.isNotEmpty() || touched) {
            Text(
                text = message,
                modifier = Modifier.padding(top = 2.dp),
                color = if (!inputTouched) colorError else colorDisable,
                fontSize = helperFontSize
            )
        }
    }
}

// Returns the message of the first rule the value fails, or an empty string when all pass
private fun List<TextProvider>.toHelperText(context: Context, value: String): String {
    // Rules are checked in list order, so the earliest failing rule decides the message. An empty
    // list yields an empty string, which the caller reads as valid.
    for (rule in this) {
        if (!rule.isValid(value)) {
            return rule.getText(context)
        }
    }
    return ""
}
