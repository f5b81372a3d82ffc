/*
 * A Material 3 TextField set up for search: the caller owns the text, the keyboard's action key is
 * Search and calls onSearch, and a clear icon appears only while the text is not empty.
 */
package app.bus.ui

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction

/**
 * One-line search field: reports every edit, the search key with the current text, and a clear
 * button shown while there is text.
 */
@Composable
fun BusSearchBarWithText(
    modifier: Modifier = Modifier,
    hint: String,
    text: String,
    onTextChange: (String) -> Unit,
    onSearch: (String) -> Unit,
    onClear: () -> Unit,
) {
    // The field is fully controlled, so the caller must feed each onTextChange value back into
    // text, or typing shows nothing. onClear does not empty the field: the caller sets text to
    // empty, which also hides the icon.
    TextField(
        value = text,
        onValueChange = onTextChange,
        modifier = modifier,
        placeholder = { Text(hint) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearch(text) }),
        trailingIcon = if (text.isEmpty()) null else {
            { IconButton(onClick = onClear) { Icon(Icons.Filled.Clear, contentDescription = null) } }
        },
    )
}
