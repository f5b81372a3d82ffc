/*
 * Binds a row that pairs a radio button with a text input, and reports selection and text to the
 * owner through two callbacks keyed by adapter position. Clicking the row, checking the radio or
 * giving the input focus each report a selection, and typed text is reported only while the radio
 * is checked. The owner sets state through bind or setRadioChecked, which mute the listeners while
 * the radio changes so that programmatic changes do not come back as selections.
 */
package app.bus.stop

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioButton
import app.resources2.LayoutIds
import app.resources2.ViewIds
import app.bus.input.BusInputLayout

class BusInputViewHolder(
    parent: ViewGroup,
    private val onGroupItemClick: (position: Int) -> Unit,
    private val onTextChange: (text: String, position: Int) -> Unit
) : BaseViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.newGroupItem, parent, false)) {
    private val radioButton = itemView.findViewById<RadioButton>(ViewIds.newGroupRadioButton)
    private val inputLayout = itemView.findViewById<BusInputLayout>(ViewIds.newGroupNameInput)
    /**
     * Both listeners are kept as fields so that setRadioChecked can detach and reattach the same
     * instances.
     */
    private val checkedChangeListener = CompoundButton.OnCheckedChangeListener { _, isChecked -> handleCheckedChange(this, isChecked) }
    private val focusChangeListener = View.OnFocusChangeListener { _, hasFocus -> handleFocusChange(this, hasFocus) }

    init {
        itemView.setOnClickListener { handleItemClick(this) }
        inputLayout.addFocusChangeListener(focusChangeListener)
        inputLayout.addAfterTextChangedListener { handleTextChanged(this) }
    }

    fun clearInputFocus() {
        inputLayout.clearFocus()
    }

    /**
     * The input text comes from currentInput rather than from data, so whatever text the caller
     * stores is restored on each bind.
     */
    fun bind(data: StopAddViewModel.GroupItem, currentInput: String) {
        setRadioChecked(data.selected)
        inputLayout.text = currentInput
    }

    // Listeners are detached while the state is changed programmatically
    fun setRadioChecked(checked: Boolean) {
        radioButton.setOnCheckedChangeListener(null)
        inputLayout.removeFocusChangeListener(focusChangeListener)
        radioButton.isChecked = checked
        if (checked) {
            // Checking the radio sends the current text at once, because handleTextChanged reports
            // only edits made while the radio is checked.
            onTextChange.invoke(inputLayout.text, bindingAdapterPosition)
        } else {
            // The focus listener is detached at this point, so this loss of focus does not reach
            // handleFocusChange.
            inputLayout.clearFocus()
            inputLayout.hideKeyboard()
        }
        inputLayout.addFocusChangeListener(focusChangeListener)
        radioButton.setOnCheckedChangeListener(checkedChangeListener)
    }

    /**
     * The handlers take the holder as an explicit argument, and the listener lambdas pass this.
     */
    private companion object {
        private fun handleItemClick(holder: BusInputViewHolder) {
            holder.onGroupItemClick.invoke(holder.bindingAdapterPosition)
        }

        private fun handleTextChanged(holder: BusInputViewHolder) {
            // Edits on an unchecked row are dropped.
            if (holder.radioButton.isChecked) {
                holder.onTextChange.invoke(holder.inputLayout.text, holder.bindingAdapterPosition)
            }
        }

        private fun handleCheckedChange(holder: BusInputViewHolder, isChecked: Boolean) {
            if (isChecked) {
                holder.onGroupItemClick.invoke(holder.bindingAdapterPosition)

                // Focus and the keyboard are requested 200 ms after the selection callback, posted
                // on the input view.
                holder.inputLayout.postDelayed({
                    holder.inputLayout.requestInputFocus()
                    holder.inputLayout.showKeyboard()
                }, 200)
            }
        }

        private fun handleFocusChange(holder: BusInputViewHolder, hasFocus: Boolean) {
            // Focusing the input selects the row even if the radio was never touched, and losing
            // focus only hides the keyboard.
            if (hasFocus) {
                holder.onGroupItemClick.invoke(holder.bindingAdapterPosition)
            } else {
                holder.inputLayout.hideKeyboard()
            }
        }
    }
}
