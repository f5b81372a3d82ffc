package com.quatador.mobile.client.android.transit.bus.ui.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.collections.immutable.ImmutableList

/**
 * Single-choice list over [LorsaLia], with [initSelection] marked. With [autoDismiss] a tap on a
 * row closes the dialog with that row; otherwise the positive button closes it with the marked
 * row. [onDismiss] and [onConfirmedPositiveSelection] get the chosen index, or null when the
 * dialog closes without one.
 */
@Composable
fun ChoiceDialogWithSelection(
    title: String,
    positiveText: String,
    negativeText: String = "",
    showClose: Boolean = false,
    items: ImmutableList<String>,
    initSelection: Int,
    autoDismiss: Boolean = false,
    onDismiss: (Int?) -> Unit = {},
    message: String? = null,
    onConfirmedPositiveSelection: ((Int?) -> Unit)? = null,
) {
    LorsaLia<Int>(title, positiveText, negativeText, initSelection, showClose, true, { index ->
        onDismiss(index)
        onConfirmedPositiveSelection?.invoke(index)
    }) { dismiss, _, _, updateState ->
        var selected by remember { mutableIntStateOf(initSelection) }
        Column(Modifier.verticalScroll(rememberScrollState())) {
            if (!message.isNullOrEmpty()) Text(message)
            items.forEachIndexed { index, item ->
                Row(
                    modifier = Modifier.fillMaxWidth().clickable {
                        selected = index
                        updateState(index)
                        if (autoDismiss) dismiss(index)
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = selected == index, onClick = null)
                    Text(item)
                }
            }
        }
    }
}
