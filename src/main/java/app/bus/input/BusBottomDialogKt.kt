/*
 * Shows a modal bottom sheet only while visible is true, with a header row holding a cancel
 * button, the bold title and the positive button, and the caller's content below it. Dismissing
 * the sheet or tapping cancel calls onResult with false, and the positive button calls it with
 * true. The sheet does not hide itself, so the caller has to set visible to false.
 */
package app.bus.input

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer

/**
 * Bottom sheet with a title, [content] and a positive button; [onResult] gets true for the
 * button and false when the sheet is dismissed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BusBottomDialog(
    visible: Boolean,
    title: String,
    positiveText: String,
    onResult: (Boolean) -> Unit,
    content: @Composable () -> Unit,
) {
    // Returning before the sheet is composed is what removes it, and nothing here keeps track of
    // visibility.
    if (!visible) return
    ModalBottomSheet(onDismissRequest = { onResult(false) }) {
        Column(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                // Cancel reports false, just as dismissing does, so the caller cannot tell the two
                // apart.
                TextButton(onClick = { onResult(false) }) { Text(stringResource(android.R.string.cancel)) }
                // weight(1f) gives the title the width the buttons leave, which pushes the
                // positive button to the end.
                Text(title, Modifier.weight(1f).padding(top = 12.dp), fontWeight = FontWeight.Bold)
                Spacer(Modifier.padding(4.dp))
                TextButton(onClick = { onResult(true) }) { Text(positiveText) }
            }
            content()
        }
    }
}
