/*
 * Shows a dialog with two text fields through LorsaLia, for adding a tracker when none is given or
 * for editing one. Both fields write into one remembered state list and pass it upward through
 * updateState. A derived flag enables the positive button only while both fields are valid. On
 * save, the original tracker and the results go to onSaveClicked.
 */
package app.tracker2

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.bus.input.BusInputLayout
import app.bus.input.TextProvider as InputRule
import app.resources2.ResourceIds2
import input.InputResult
import app.tracker.ui.TrackerModel
import com.quatador.mobile.client.android.transit.bus.ui.view.LorsaLia
import kotlinx.collections.immutable.persistentListOf

@Composable
fun TrackerEditDialog(
    tracker: TrackerModel?, // 如果是null代表要新增
    onSaveClicked: (clickedTracker: TrackerModel?, result: List<InputResult>) -> Unit,
) {
    val context: Context = LocalContext.current

    // A null tracker means add mode, and isNew picks the title and decides whether prefilled
    // inputs start valid.
    val isNew: Boolean = tracker == null
    // Becomes true when the positive action runs, and isInputValid reads it so the button stays
    // disabled after one save.
    val isSaveEnabled = remember {
        mutableStateOf(false)
    }

    LorsaLia(
        title = context.getString(when (isNew) {
            true -> ResourceIds2.tracker_add_title
            false -> ResourceIds2.tracker_edit_title
        }),
        message = context.getString(ResourceIds2.tracker_dialog_message),
        positiveText = context.getString(ResourceIds2.tracker_dialog_positive),
        onDismiss = null,
        onPositive = { result: List<InputResult> ->
            isSaveEnabled.value = true
            onSaveClicked(tracker, result)
        },
    ) { _, _, buttonEnabler, updateState ->
        val inputs = remember {
            // Index 0 is the alias and index 1 is the plate; the fields below rely on this order.
            // In edit mode the values are prefilled and marked valid, so save works without any
            // change.
            mutableStateListOf(
                InputResult(tracker?.alias ?: "", !isNew),
                InputResult(tracker?.busId ?: "", !isNew),
            )
        }
        // This recomputes only when either field's validity or isSaveEnabled changes. For example,
        // a valid alias with an empty second field gives false.
        val isInputValid = remember {
            derivedStateOf { inputs[0].isValid && inputs[1].isValid && !isSaveEnabled.value }
        }
        // Passes both flags to the dialog on each recomposition, so the button state follows field
        // edits.
        buttonEnabler(isInputValid.value, isSaveEnabled.value)
        val scrollState = rememberScrollState()
        // With weight(fill = false) the column only takes the room its content needs, and
        // scrolling keeps both fields reachable when space is short.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)
                .verticalScroll(scrollState)
                .padding(horizontal = 16.dp),
        ) {
            val nameLabel = context.getString(ResourceIds2.tracker_alias_label)
            val nameHint = context.getString(ResourceIds2.tracker_alias_hint)
            // Each edit replaces index 0 with a copied InputResult, which notifies readers of the
            // state list, then sends the whole list up through updateState.
            BusInputLayout(
                value = inputs[0].text,
                labelText = nameLabel,
                helperText = nameHint,
                validators = persistentListOf(InputRule.EmptyLabel(), InputRule.CountLabel()),
                onValueChange = { text: String, isValid: Boolean ->
                    inputs[0] = inputs[0].copy(text, isValid)
                    updateState(inputs)
                },
            )
            Spacer(modifier = Modifier.height(12.dp))
            val pathLabel = context.getString(ResourceIds2.tracker_path_label)
            val pathHint = context.getString(ResourceIds2.tracker_path_hint)
            // The second field is validated by this package's non-empty and length rules, and it
            // writes index 1 in the same way.
            BusInputLayout(
                value = inputs[1].text,
                labelText = pathLabel,
                helperText = pathHint,
                validators = persistentListOf(NamedResourceLabel(), IndexedResourceLabel()),
                onValueChange = { text: String, isValid: Boolean ->
                    inputs[1] = inputs[1].copy(text, isValid)
                    updateState(inputs)
                },
            )
        }
    }
}
