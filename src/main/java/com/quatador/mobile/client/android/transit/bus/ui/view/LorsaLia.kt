package com.quatador.mobile.client.android.transit.bus.ui.view

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier


/**
 * Dialog around custom content. The content edits a value through updateState; the positive
 * button hands that value to onDismissRequest, the negative button, the close icon and a tap
 * outside (when cancelable) hand null. The content can also close the dialog itself, and can
 * disable the positive button or draw a line under the title.
 */
@Composable
fun <T> LorsaLia(
    title: String,
    positiveText: String,
    negativeText: String,
    initialState: T?,
    showClose: Boolean = false,
    cancelable: Boolean = true,
    onDismissRequest: (T?) -> Unit,
    content: @Composable (
        onDismissRequest: (T?) -> Unit,
        titleElevationEnabler: (Boolean) -> Unit,
        buttonEnabler: (Boolean) -> Unit,
        updateState: (T?) -> Unit,
    ) -> Unit,
) {
    var state by remember { mutableStateOf(initialState) }
    var buttonEnabled by remember { mutableStateOf(true) }
    var titleDivider by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (cancelable) onDismissRequest(null) },
        title = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(title, Modifier.weight(1f))
                    if (showClose) {
                        IconButton(onClick = { onDismissRequest(null) }) { Icon(Icons.Filled.Close, contentDescription = null) }
                    }
                }
                if (titleDivider) HorizontalDivider()
            }
        },
        text = {
            content(onDismissRequest, { titleDivider = it }, { buttonEnabled = it }, { state = it })
        },
        confirmButton = {
            if (positiveText.isNotEmpty()) {
                TextButton(onClick = { onDismissRequest(state) }, enabled = buttonEnabled) { Text(positiveText) }
            }
        },
        dismissButton = if (negativeText.isEmpty()) null else {
            { TextButton(onClick = { onDismissRequest(null) }) { Text(negativeText) } }
        },
    )
}
