package com.quatador.mobile.client.android.transit.bus.ui.view

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Dialog around column content whose positive button hands the content's state to
 * onPositiveClicked; the negative button and a tap outside (when cancelable) hand null.
 */
@Composable
fun LorsaLia(
    title: String,
    positiveText: String,
    negativeText: String,
    initialState: Any?,
    onPositiveClicked: (Any?) -> Unit,
    showClose: Boolean = false,
    cancelable: Boolean = true,
    content: @Composable ColumnScope.(
        onDismissRequest: (Any?) -> Unit,
        titleElevationEnabler: (Boolean) -> Unit,
        buttonEnabler: (Boolean) -> Unit,
        updateState: (Any?) -> Unit,
    ) -> Unit,
) {
    LorsaLia<Any>(title, positiveText, negativeText, initialState, showClose, cancelable, onPositiveClicked) { dismiss, elevation, enabler, update ->
        Column { content(dismiss, elevation, enabler, update) }
    }
}

/**
 * Dialog with a message above column content. The content enables the positive button through
 * buttonEnabler(enabled, busy) and hands its value through updateState; the positive button
 * passes that value to onPositive. Without onDismiss the dialog has no way to close itself: its
 * caller removes it.
 */
@Composable
fun <T> LorsaLia(
    title: String,
    message: String,
    positiveText: String,
    onDismiss: (() -> Unit)?,
    onPositive: (T) -> Unit,
    content: @Composable ColumnScope.(
        onDismissRequest: () -> Unit,
        titleElevationEnabler: (Boolean) -> Unit,
        buttonEnabler: (Boolean, Boolean) -> Unit,
        updateState: (T) -> Unit,
    ) -> Unit,
) {
    var state by remember { mutableStateOf<T?>(null) }
    var buttonEnabled by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { onDismiss?.invoke() },
        title = { Text(title) },
        text = {
            Column {
                if (message.isNotEmpty()) Text(message, Modifier.padding(bottom = 12.dp))
                content({ onDismiss?.invoke() }, {}, { enabled, busy -> buttonEnabled = enabled && !busy }, { state = it })
            }
        },
        confirmButton = {
            TextButton(onClick = { state?.let(onPositive) }, enabled = buttonEnabled) { Text(positiveText) }
        },
    )
}
