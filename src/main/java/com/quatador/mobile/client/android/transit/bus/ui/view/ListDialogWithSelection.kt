/*
 * Keeps the checked positions in a remembered set that row taps toggle and the confirm button
 * hands out. The caller's checked set is only the starting value and is never written back.
 */
package com.quatador.mobile.client.android.transit.bus.ui.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.ImmutableSet

/**
 * A list of checkable items. onResult gets the checked positions on confirm and null on the dismiss
 * button or when the dialog is dismissed without a choice.
 */
@Composable
fun ListDialogWithSelection(
    title: String,
    confirmButtonText: String,
    dismissButtonText: String,
    cancelable: Boolean,
    items: ImmutableList<String>,
    checked: ImmutableSet<Int>,
    onResult: (Set<Int>?) -> Unit
) {
    // Keyed on items and checked, so passing a new list or a new starting set drops the user's
    // unconfirmed toggles.
    val selection = remember(items, checked) { mutableStateOf(checked.toSet()) }
    // With cancelable false, a tap outside or back does nothing, and the dialog stays until a
    // button is pressed.
    AlertDialog(
        onDismissRequest = { if (cancelable) onResult(null) },
        title = { Text(title) },
        text = {
            LazyColumn {
                itemsIndexed(items) { index, item ->
                    val isChecked = index in selection.value
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable {
                            // A new set is built on each tap instead of changing the old one, so
                            // the state sees an unequal value and recomposes; {0, 2} with row 2
                            // tapped becomes {0}.
                            selection.value = if (isChecked) selection.value - index else selection.value + index
                        },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // With onCheckedChange null the checkbox takes no taps itself, and the
                        // row's click does all toggling.
                        Checkbox(checked = isChecked, onCheckedChange = null)
                        Text(item)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onResult(selection.value) }) { Text(confirmButtonText) } },
        dismissButton = { TextButton(onClick = { onResult(null) }) { Text(dismissButtonText) } }
    )
}
