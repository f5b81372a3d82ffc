/*
 * Renders one choice of the add-stop dialog's group list. A NewGroup row pairs a radio button with
 * a single-line title field: tapping the radio focuses the field, and gaining focus while
 * unselected sends the current title through onTitleChanged. An ExistedGroup row reports its
 * groupId on a tap anywhere in the row or on its radio. Done on the keyboard confirms only a
 * non-blank title.
 */
package app.bus.dialog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import app.bus.stop.StopAddViewModel
import app.resources2.ResourceIds2

/**
 * One row of the add-stop dialog: the new-group row holds the title field (focusing or typing in
 * it selects the row), an existing group reports its id when tapped.
 */
@Composable
fun GroupItemRow(
    item: StopAddViewModel.GroupItem,
    isSelected: Boolean,
    title: String,
    focusRequester: FocusRequester,
    onTitleChanged: (String) -> Unit,
    onTitleConfirmed: () -> Unit,
    onGroupSelected: (Int) -> Unit,
) {
    when (item) {
        is StopAddViewModel.GroupItem.NewGroup -> Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The radio does not select directly; it moves focus to the field, and the field's
            // focus handler does the rest.
            RadioButton(selected = isSelected, onClick = { focusRequester.requestFocus() })
            // The isSelected check keeps focus returning to an already selected row from sending
            // the title again.
            TextField(
                value = title,
                onValueChange = onTitleChanged,
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester)
                    .onFocusChanged { if (it.isFocused && !isSelected) onTitleChanged(title) },
                placeholder = { Text(stringResource(ResourceIds2.default_group_name)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { if (title.isNotBlank()) onTitleConfirmed() }),
            )
        }

        is StopAddViewModel.GroupItem.ExistedGroup -> Row(
            modifier = Modifier.fillMaxWidth().clickable { onGroupSelected(item.groupId) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The radio repeats the row's click, so either target selects the group.
            RadioButton(selected = isSelected, onClick = { onGroupSelected(item.groupId) })
            Text(item.groupName)
        }
    }
}
