/*
 * A compound search field that inflates search_bar into itself. It wraps an EditText, a clear icon
 * and a background container. An internal text watcher shows the clear icon only while there is
 * text, and tapping the icon empties the input. Most public methods forward straight to the
 * EditText, so callers never reach the inner views.
 */
package com.valsatec.android.podcast.ui.search

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import podcast.R

@Suppress("unused", "UNUSED_PARAMETER", "MemberVisibilityCanBePrivate")
class SearchBarView : FrameLayout {
    /**
     *  Callback props.
     */
    interface Callbacks
    /**
     *  Action props.
     */
    interface ActionListener

    // region Helper Properties
    private val searchInput: EditText by lazy { findViewById<EditText>(R.id.search_input) }
    /**
     * The views are looked up lazily on first access, which happens in setupViews after the layout
     * has been inflated.
     */
    private val clear: ImageView by lazy { findViewById<ImageView>(R.id.search_input_clear) }
    private val searchBarContainer: View by lazy { findViewById<View>(R.id.search_bar_background) }
    /**
     * When false, the watcher keeps the clear icon hidden whatever the text is.
     */
    private var clearEnabled = true
    // endregion

    // region Main Constructors
    constructor(context: Context) : super(context) {
        setupViews()
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setupViews()
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        setupViews()
    }
    // endregion

    // region Lifecycle
    private fun setupViews() {
        // This inflate must come before any of the lazy views is touched; otherwise findViewById
        // has nothing to find.
        View.inflate(context, R.layout.search_bar, this)

        searchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if(clearEnabled)
                // Typing "a" shows the icon, and deleting the last character hides it again.
                // INVISIBLE keeps the icon's layout space, so the input does not shift.
                clear.visibility = if (s != null && s.isNotEmpty()) View.VISIBLE else View.INVISIBLE
                else clear.visibility = View.INVISIBLE
            }
        })

        clear.setOnClickListener {
            // Clearing the text fires the watcher above, which hides the icon.
            searchInput.setText(null)
        }
    }
    // endregion

    // region Functions
    fun addTextWatcher(watcher: TextWatcher) = searchInput.addTextChangedListener(watcher)
    fun hideClearButton() {
        clear.visibility = View.INVISIBLE
    }
    fun focusSearchInput() {
        searchInput.requestFocus()
    }
    fun updateClearVisibility() {
        searchInput.setBackgroundResource(0)

        // Null or empty text counts as empty and hides the icon.
        val isClearVisible = !TextUtils.isEmpty(searchInput.text?.toString())
        clear.visibility = if (isClearVisible) View.VISIBLE else View.INVISIBLE
    }
    // endregion

    // region Input Delegates
    fun setActionListener(listener: ActionListener) {}
    fun setCallbasks(callbacks: Callbacks) {}
    fun setCursorVisible(visible: Boolean) = searchInput.setCursorVisible(visible)
    fun setEditTextOnKeyListener(listener: View.OnKeyListener) = searchInput.setOnKeyListener(listener)
    /**
     * Focusability is applied both to this frame and to the inner EditText, so the two stay in
     * step.
     */
    override fun setFocusable(isFocusable: Boolean) {
        super.setFocusable(isFocusable)
        searchInput.isFocusable = isFocusable
    }

    fun setHintText(hintText: String) = searchInput.setHint(hintText)
    /**
     * Clicks are delivered to the EditText, not to this frame.
     */
    override fun setOnClickListener(listener: View.OnClickListener?) = searchInput.setOnClickListener(listener)
    fun setOnInputFocusChangeListener(listener: View.OnFocusChangeListener) = searchInput.setOnFocusChangeListener(listener)
    override fun setOnKeyListener(listener: View.OnKeyListener) = searchInput.setOnKeyListener(listener)
    fun setSearchbarBackground(resourceId: Int) = searchBarContainer.setBackgroundResource(resourceId)
    /**
     * The index must lie within the current text length, or EditText throws.
     */
    fun setSelection(length: Int) = searchInput.setSelection(length)
    fun setText(text: String?) = searchInput.setText(text)
    fun setHintText(resId: Int) = searchInput.setHint(resId)
    // endregion

    // region Getters
    fun getHintText(): String = searchInput.hint?.toString() ?: ""
    fun getText(): String = searchInput.text.toString()
    // endregion
}
