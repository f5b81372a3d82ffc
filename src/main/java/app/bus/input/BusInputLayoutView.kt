/*
 * A vertical LinearLayout that holds a single-line EditText with an error TextView below it. After
 * each edit, the text watcher first runs updateError, then every listener added through
 * addAfterTextChangedListener, then onTextChanged, so listeners see the error already updated. The
 * validators run in list order, both for the shown message and for isInputValid. Focus changes go
 * to every listener added through addFocusChangeListener.
 */
package app.bus.input

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Single-line text input of the view-based dialogs. Every edit is checked against the validators
 * in order; the first failing one's message shows under the field.
 */
class BusInputLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * getErrorMessage is only asked of the first validator that fails.
     */
    interface Validator {
        fun isValid(input: String?): Boolean
        fun getErrorMessage(context: Context): String?
    }

    /**
     * Rules for a group name: Text requires a name, Choice keeps it within the length limit.
     */
    sealed class Item(private val provider: TextProvider) : Validator {
        /**
         * Both checks are handed to the TextProvider that the subclass passes up.
         */
        override fun isValid(input: String?): Boolean = provider.isValid(input)
        override fun getErrorMessage(context: Context): String? = provider.getText(context)

        class Text : Item(TextProvider.EmptyLabel())
        class Choice : Item(TextProvider.CountLabel())
    }

    private val editText = EditText(context).apply {
        inputType = InputType.TYPE_CLASS_TEXT
        isSingleLine = true
    }
    /**
     * The view stays hidden until updateError finds a message, so it takes no space while the
     * input passes.
     */
    private val errorText = TextView(context).apply { visibility = View.GONE }
    private val focusListeners = mutableListOf<OnFocusChangeListener>()
    private val afterTextChangedListeners = mutableListOf<(Editable?) -> Unit>()

    /**
     * Order matters: when input fails both rules, only the Text rule's message is shown.
     */
    private val validators: List<Validator> = listOf(Item.Text(), Item.Choice())

    var onTextChanged: ((Editable?) -> Unit)? = null

    /**
     * Reading never returns null, because missing text becomes an empty string. Writing calls
     * setText on the EditText, which fires the watcher, so validation and every listener also run
     * for changes made in code.
     */
    var text: String
        get() = editText.text?.toString().orEmpty()
        set(value) {
            editText.setText(value)
        }

    init {
        orientation = VERTICAL
        addView(editText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(errorText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // The list is copied before iterating, so a listener can remove itself during the callback
        // without a ConcurrentModificationException.
        editText.setOnFocusChangeListener { v, hasFocus ->
            focusListeners.toList().forEach { it.onFocusChange(v, hasFocus) }
        }
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // The error is refreshed before the listeners run, so a listener that calls
            // isInputValid gets the same verdict as the shown message.
            override fun afterTextChanged(s: Editable?) {
                updateError()
                afterTextChangedListeners.toList().forEach { it(s) }
                onTextChanged?.invoke(s)
            }
        })
    }

    /**
     * Works like assigning text, for callers holding any CharSequence. toString drops any spans.
     */
    fun setText(value: CharSequence) {
        text = value.toString()
    }

    fun addAfterTextChangedListener(listener: (Editable?) -> Unit) {
        afterTextChangedListeners.add(listener)
    }

    fun addFocusChangeListener(listener: OnFocusChangeListener) {
        focusListeners.add(listener)
    }

    fun removeFocusChangeListener(listener: OnFocusChangeListener) {
        focusListeners.remove(listener)
    }

    /**
     * This is true only when every validator passes. Unlike updateError, it leaves the error view
     * untouched.
     */
    fun isInputValid(): Boolean = validators.all { it.isValid(text) }

    fun isValidInput(): Boolean = isInputValid()

    /**
     * Returns the result of requestFocus, which is false when the EditText cannot take focus.
     */
    fun requestInputFocus(): Boolean = editText.requestFocus()

    /**
     * Does nothing when the input method service is missing. The request is an implicit one.
     */
    fun showKeyboard() {
        inputMethodManager()?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Does nothing when the input method service is missing.
     */
    fun hideKeyboard() {
        inputMethodManager()?.hideSoftInputFromWindow(editText.windowToken, 0)
    }

    private fun inputMethodManager() =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

    /**
     * Runs on every edit, and can also be called directly to show the error before any typing. A
     * null or empty message hides the error view.
     */
    fun updateError() {
        val message = validators.firstOrNull { !it.isValid(text) }?.getErrorMessage(context)
        errorText.text = message.orEmpty()
        errorText.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
