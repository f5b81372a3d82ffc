/*
 * Draws a rounded search field in three overloads. The field's text comes from the caller and is
 * never stored here. The Int-resource overload and the String overload resolve the icon id to a
 * Drawable and hand off to the Drawable overload, which draws the field, requests focus and
 * reports keyboard, focus and click events. The String overload adds local state so that cursor
 * and IME composition survive the caller passing plain text. Changes go out through onInputChanged
 * and come back as the new input, so a caller that drops them leaves the field unchanged.
 */
package app.bus.ui

import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import resources.R
import bus.theme.LocalBusColors as LocalColors
import bus.theme.LocalBusTypography as LocalTypography
import widget.searchBarColors

@Composable
fun BusSearchBar(
    modifier: Modifier = Modifier,
    hint: String?, 
    input: TextFieldValue, 
    enabled: Boolean = true, 
    onInputChanged: ((TextFieldValue) -> Unit)? = null, 
    onSearch: ((TextFieldValue) -> Unit)? = null, 
    @DrawableRes iconId: Int?, 
    onClear: (() -> Unit)? = null, 
    onIconClick: (() -> Unit)? = null, 
    onFocus: (() -> Unit)? = null
) {
    // The resource id is turned into a Drawable on every recomposition and is not remembered; a
    // null id gives no extra icon.
    val iconDrawable = iconId?.let { unwrapId ->
        val context = LocalContext.current
        ContextCompat.getDrawable(context, unwrapId)
    }
    // Passing the resolved drawable through the named icon argument makes this call pick the
    // Drawable overload.
    BusSearchBar(
        modifier = modifier,
        hint = hint,
        input = input,
        enabled = enabled,
        onInputChanged = onInputChanged,
        onSearch = onSearch,
        icon = iconDrawable,
        onClear = onClear,
        onIconClick = onIconClick,
        onFocus = onFocus,
    )
}

@Composable
fun BusSearchBar(
    modifier: Modifier = Modifier,
    hint: String?,
    input: String, // Take in a raw string
    enabled: Boolean = true,
    onInputChanged: ((String) -> Unit)? = null,
    onSearch: ((String) -> Unit)? = null,
    @DrawableRes iconId: Int? = null,
    onClear: (() -> Unit)? = null,
    onIconClick: (() -> Unit)? = null,
    onFocus: (() -> Unit)? = null,
) {
    // Selection and composition are kept locally, the text always comes from input
    var searchBarValue by remember { mutableStateOf(TextFieldValue(input)) }
    // The value shown takes its text from input but keeps the stored selection and composition. So
    // if the parent passes back the same "bus" the user typed, the cursor stays where it was.
    val searchBarValue2 = searchBarValue.copy(text = input)
    // Runs only after composition succeeds, so the state write does not happen during composition
    // itself.
    SideEffect {
        // The copy reuses the stored selection and composition, so these differ only if building
        // the copy changed them. The stored state is then brought in line so later edits start
        // from the adjusted range.
        if (searchBarValue2.selection != searchBarValue.selection ||
            searchBarValue2.composition != searchBarValue.composition
        ) {
            searchBarValue = searchBarValue2
        }
    }
    // Keyed on input, so each new text from the parent resets the baseline used to detect real
    // text changes.
    var lastInputText by remember(input) { mutableStateOf(input) }
    BusSearchBar(
        modifier = modifier,
        hint = hint,
        input = searchBarValue2,
        enabled = enabled,
        onInputChanged = { input ->
            searchBarValue = input
            if (lastInputText != input.text) {
                // Only text changes reach the caller. Moving the cursor in "bus" or an IME
                // composition update with the same text just updates local state.
                onInputChanged?.invoke(input.text)
                // Recording the text stops a second event with the same text from firing again
                // before the parent answers with a new input.
                lastInputText = input.text
            }
        },
        onSearch = { input ->
            onSearch?.invoke(input.text)
        },
        icon = iconId?.let { ContextCompat.getDrawable(LocalContext.current, it) },
        onClear = onClear,
        onIconClick = onIconClick,
        onFocus = onFocus,
    )
}

/**
 * Stateless renderer: the value drawn is always the input argument, and every edit is only passed
 * on through onInputChanged.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BusSearchBar(
    modifier: Modifier = Modifier,
    hint: String?,
    input: TextFieldValue,
    enabled: Boolean = true,
    onInputChanged: ((TextFieldValue) -> Unit)? = null,
    onSearch: ((TextFieldValue) -> Unit)? = null,
    icon: Drawable?,
    onClear: (() -> Unit)? = null,
    onIconClick: (() -> Unit)? = null,
    onFocus: (() -> Unit)? = null,
) {
    // The requester is remembered so that the same instance stays attached to the text field
    // across recompositions.
    val focusRequester = remember { FocusRequester() }
    val isEmptyInput = input.text.isEmpty()

    // Keyed on enabled, this asks for focus on first composition when enabled is true, and again
    // each time enabled turns from false to true.
    LaunchedEffect(enabled) {
        if (enabled) {
            focusRequester.requestFocus()
        }
    }

    val interactionSource = remember { MutableInteractionSource() }
    // While the field is focused this effect is in composition and runs once. Losing focus removes
    // it, so onFocus fires once per focus gain.
    if (interactionSource.collectIsFocusedAsState().value) {
        LaunchedEffect(interactionSource) {
            onFocus?.invoke()
        }
    }

    // Dark when there is text and grey when empty; the grey is the same one the hint style uses.
    val textColor = if (!isEmptyInput) Color(0xFF26282A) else Color(0xFF979BA7)
    val colors = TextFieldDefaults.searchBarColors(
        Color.Transparent,
        textColor,
        Color(0xFF26282A),
        Color.Transparent,
    )

    Box(modifier = modifier.fillMaxWidth().wrapContentHeight()) {
        // A 360.dp corner size is larger than the bar's height, which gives the bar fully rounded
        // ends.
        Surface(
            modifier = Modifier.fillMaxWidth().wrapContentHeight(),
            shape = RoundedCornerShape(CornerSize(360.dp)),
            color = Color.White,
        ) {
            // Font padding is kept on and line height uses the default style, so the text lines up
            // with the hint drawn in the same box.
            val inputStyle = LocalTypography.current.body.copy(
                color = Color(0xFF26282A),
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                platformStyle = PlatformTextStyle(includeFontPadding = true),
                lineHeightStyle = LineHeightStyle.Default,
            )
            // The hint differs from the input text only in colour.
            val hintStyle = inputStyle.copy(color = Color(0xFF979BA7))
            BasicTextField(
                value = input,
                modifier = with(TextFieldDefaults) {
                    // The indicator line takes the shared interaction source, so it reacts to the
                    // same focus state that drives onFocus.
                    Modifier.fillMaxWidth().wrapContentHeight().indicatorLine(
                        enabled = false,
                        isError = false,
                        interactionSource = interactionSource,
                        colors = colors,
                    )
                }.focusRequester(focusRequester),
                keyboardActions = KeyboardActions(onSearch = { onSearch?.invoke(input) }),
                keyboardOptions = KeyboardOptions.Default.copy(imeAction = ImeAction.Search),
                onValueChange = { onInputChanged?.invoke(it) },
                textStyle = inputStyle,
                singleLine = true,
                interactionSource = interactionSource,
                decorationBox = { innerTextField ->
                    Row(
                        modifier = Modifier.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Leading layout: 16.dp gap, the search icon drawn untinted, then an 8.dp
                        // gap before the text.
                        Spacer(Modifier.width(16.dp))
                        Icon(
                            painter = painterResource(R.drawable.ic_search),
                            contentDescription = null,
                            tint = Color.Unspecified,
                        )
                        Spacer(Modifier.width(8.dp))
                        // Weight 1 gives the text area all width left after the icons.
                        Box(modifier = Modifier.weight(1f)) {
                            if (isEmptyInput) {
                                // The hint is drawn by hand under the decoration box while the
                                // text is empty, which is why placeholder and label are passed as
                                // null below.
                                Text(text = hint ?: "", style = hintStyle)
                            }
                            // Padding is zeroed so that the row's own spacers and 6.dp vertical
                            // padding set the spacing.
                            TextFieldDefaults.DecorationBox(
                                value = input.text,
                                innerTextField = innerTextField,
                                enabled = true,
                                singleLine = true,
                                visualTransformation = VisualTransformation.None,
                                interactionSource = interactionSource,
                                isError = false,
                                label = null,
                                placeholder = null,
                                leadingIcon = null,
                                trailingIcon = null,
                                colors = colors,
                                contentPadding = PaddingValues(),
                            )
                        }
                        // Trailing icons go in a nested row, so the clear icon and the extra icon
                        // sit together at the end.
                        Row {
                            // The clear icon shows only when there is text. It only calls onClear,
                            // and emptying the field is up to the caller.
                            if (!isEmptyInput) {
                                Icon(
                                    painter = painterResource(R.drawable.ic_clear),
                                    contentDescription = null,
                                    modifier = Modifier.clickable { onClear?.invoke() },
                                    tint = Color.Unspecified,
                                )
                                Spacer(Modifier.width(8.dp))
                            }
                            // The extra icon shows only when a drawable was resolved. It is tinted
                            // with the theme icon colour and tagged for UI tests.
                            if (icon != null) {
                                Icon(
                                    painter = rememberDrawablePainter(icon),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .clickable { onIconClick?.invoke() }
                                        .testTag("search_bar_extra_icon"),
                                    tint = LocalColors.current.icon,
                                )
                            }
                        }
                        // Closing 8.dp gap between the last trailing element and the bar's edge.
                        Spacer(Modifier.width(8.dp))
                    }
                },
            )
        }
    }
}
