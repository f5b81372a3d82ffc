/*
 * Applies one key press to a text field value. It edits a copy of the text at the current
 * selection and returns a new value with a new cursor position.
 */
package app.util3

import android.text.SpannableStringBuilder
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.quatador.mobile.client.android.abu.bus.model.Key

fun TextFieldValue.applyKey(key: Key): TextFieldValue {
    val selectionStart = this.selection.min
    val selectionEnd = this.selection.max
    val editable = SpannableStringBuilder(this.text)

    return when (key.input) {
        Key.Input.Append -> {
            if (selectionStart == selectionEnd) {
                // An empty selection inserts at the cursor, and a non-empty one is replaced by the
                // key's data.
                editable.insert(selectionStart, key.data)
            } else {
                editable.replace(selectionStart, selectionEnd, key.data)
            }
            TextFieldValue(editable.toString(), TextRange(selectionStart + 1, selectionStart + 1))
        }
        Key.Input.Replace -> {
            // The whole text is replaced and the cursor goes to its end.
            TextFieldValue(key.data, TextRange(key.data.length))
        }
        Key.Input.Delete -> {
            if (selectionStart == selectionEnd) {
                // For text "abc" with the cursor at 3, the result is "ab" with the cursor at 2. At
                // position 0 the value is returned unchanged.
                if (selectionStart > 0) {
                    editable.delete(selectionStart - 1, selectionStart)
                    TextFieldValue(editable.toString(), TextRange(selectionStart - 1))
                } else {
                    this
                }
            } else {
                editable.delete(selectionStart, selectionEnd)
                TextFieldValue(editable.toString(), TextRange(selectionStart))
            }
        }
        // A key with no input type leaves the value as it is.
        null -> {
            this
        }
    }
}
