/*
 * Renders nothing while hidden. When shown, a Material3 AlertDialog lists the options as radio
 * rows and keeps the marked index in remembered state, which only the confirm button passes on.
 */
package com.quatador.mobile.client.android.transit.bus.ui.view

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.collections.immutable.ImmutableList

/**
 * Single-choice dialog. The positive button hands the selected index to onSubmitClick; the
 * negative button and a tap outside hand null.
 */
@Composable
fun DialogButtonBar(
    title: String,
    negativeButtonText: String,
    positiveButtonText: String,
    dialogVisible: Boolean,
    options: ImmutableList<String>,
    defaultOptionIndex: Int,
    onSubmitClick: (Int?) -> Unit,
) {
    // Because the remember call below is skipped while hidden, its state leaves the composition,
    // so each time the dialog reappears the mark starts again at defaultOptionIndex.
    if (!dialogVisible) return
    // Remembered without keys, so a new defaultOptionIndex passed while the dialog is showing does
    // not move the mark.
    var selected by remember { mutableIntStateOf(defaultOptionIndex) }
    AlertDialog(
        onDismissRequest = { onSubmitClick(null) },
        title = { Text(title) },
        text = {
            Column {
                // The index is the option's list position; tapping the third row sets selected to
                // 2, and confirm then hands 2 to onSubmitClick.
                options.forEachIndexed { index, option ->
                    Row(
                        Modifier.fillMaxWidth().selectable(selected = index == selected, onClick = { selected = index }),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The button has its own click handler as well as the selectable row, so a
                        // tap on either selects the same index.
                        RadioButton(selected = index == selected, onClick = { selected = index })
                        Text(option)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onSubmitClick(selected) }) { Text(positiveButtonText) } },
        dismissButton = { TextButton(onClick = { onSubmitClick(null) }) { Text(negativeButtonText) } }
    )
}
