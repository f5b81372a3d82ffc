/*
 * Wraps the Compose BusSearchBar in a classic Android view so XML layouts can host it. Styled
 * attributes read at construction set the hint, the enabled flag and the icon, and callers receive
 * text edits and search actions through nullable callbacks. The input and the icon live in Compose
 * state, so assigning currentInput or extraIcon from outside redraws the bar.
 */
package com.quatador.mobile.client.android.abu.bus.core.ui

import app.bus.ui.BusSearchBar
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.text.input.TextFieldValue
import resources.R

class BusSearchBarCompose @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AbstractComposeView(context, attrs, defStyleAttr) {

    var onTextChanged: ((String) -> Unit)? = null
    var onSearchActionClicked: ((String) -> Unit)? = null
    var extraIcon: Drawable? by mutableStateOf(null)

    var currentInput: TextFieldValue by mutableStateOf(TextFieldValue(""))
    private var showSoftInputOnFocus: Boolean by mutableStateOf(true)
    private var hint: String? by mutableStateOf<String?>("")

    init {

        attrs?.let {
            val styledAttributes =
                context.obtainStyledAttributes(it, R.styleable.SearchBarStyleable)
            hint = styledAttributes.getString(R.styleable.SearchBarStyleable_hint)

            // Defaults to true when the attribute is absent, and the value is passed to
            // BusSearchBar as its enabled flag.
            showSoftInputOnFocus = styledAttributes.getBoolean(
                R.styleable.SearchBarStyleable_showSoftInputOnFocus,
                true
            )
            extraIcon =
                styledAttributes.getDrawable(R.styleable.SearchBarStyleable_extraIcon)
            // Must come after every read, because the TypedArray can't be used once it has been
            // recycled.
            styledAttributes.recycle()
        }
    }

    @Composable
    override fun Content() {
        BusSearchBar(
            hint = hint,
            input = currentInput,
            enabled = showSoftInputOnFocus,
            onInputChanged = {
                if (it.text != currentInput.text) {
                    // Reached only when the text itself changed, so edits that only move the
                    // cursor or selection skip the callback; currentInput is updated in both
                    // cases.
                    onTextChanged?.invoke(it.text)
                }
                currentInput = it
            },
            onSearch = {
                onSearchActionClicked?.invoke(currentInput.text)
            },
            icon = extraIcon
        )
    }
}
