package com.quatador.mobile.client.android.transit.bus.ui.view

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Alert with a title, a body and up to two buttons. onClick gets true for the confirm button,
 * false for the dismiss button and null when the dialog is dismissed without a choice.
 */
@Composable
fun LorsaLiaWithBody(
    title: String,
    confirmButtonText: String,
    dismissButtonText: String = "",
    cancelable: Boolean = true,
    body: String,
    onClick: (Boolean?) -> Unit
) {
    AlertDialog(
        onDismissRequest = { if (cancelable) onClick(null) },
        title = { Text(title) },
        text = { Text(body) },
        confirmButton = { TextButton(onClick = { onClick(true) }) { Text(confirmButtonText) } },
        dismissButton = if (dismissButtonText.isEmpty()) null else {
            { TextButton(onClick = { onClick(false) }) { Text(dismissButtonText) } }
        }
    )
}
