/*
 * Two composables that draw a column with one row per string in itemText, each row holding a check
 * box or radio button and its label. No selection state is kept here: the caller passes which
 * positions are checked or selected and gets back the tapped position through onChecked. The
 * change only shows once the caller recomposes with the new state.
 */
package app.bus.input

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Lists of check boxes and radio buttons; each reports the position of the row tapped.
 */
object BusCompoundButtons {

    @Composable
    fun busCheckBox(itemText: List<String>, itemType: Set<Int>, onChecked: (Int) -> Unit) {
        Column {
            itemText.forEachIndexed { index, text ->
                Row(
                    Modifier.fillMaxWidth().clickable { onChecked(index) }.padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A row is checked when its index is in itemType. Tapping the box or anywhere
                    // on the row reports the same index with no new value, so the caller must
                    // toggle it.
                    Checkbox(checked = index in itemType, onCheckedChange = { onChecked(index) })
                    Text(text)
                }
            }
        }
    }

    @Composable
    fun busRadioButton(itemText: List<String>, selectValue: Int, onChecked: (Int) -> Unit) {
        Column {
            itemText.forEachIndexed { index, text ->
                Row(
                    Modifier.fillMaxWidth().clickable { onChecked(index) }.padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only the row whose index equals selectValue is selected. A value outside 0
                    // until itemText.size, such as -1, leaves every button clear.
                    RadioButton(selected = index == selectValue, onClick = { onChecked(index) })
                    Text(text)
                }
            }
        }
    }
}
