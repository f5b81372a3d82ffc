/*
 * Binds a row that shows a radio button and a name, and reports the row's adapter position to the
 * owner when the row is clicked or the radio becomes checked. The selected state arrives through
 * bind and is applied without a callback, so only user actions report a selection.
 */
package app.bus.stop

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.TextView
import app.resources2.LayoutIds
import app.resources2.ViewIds

class RadioGroupViewHolder(
    parent: ViewGroup,
    private val onGroupItemClick: (position: Int) -> Unit
) : BaseViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.existedGroupItem, parent, false)) {
    private val radioButton = itemView.findViewById<RadioButton>(ViewIds.existedGroupRadioButton)
    private val textView = itemView.findViewById<TextView>(ViewIds.existedGroupNameText)
    /**
     * Held as a field so that setRadioChecked can reattach the same listener after muting it.
     */
    private val checkedChangeListener = CompoundButton.OnCheckedChangeListener { _, isChecked -> handleCheckedChange(this, isChecked) }

    init {
        itemView.setOnClickListener { handleItemClick(this) }
    }

    fun bind(data: StopAddViewModel.GroupItem.ExistedGroup) {
        setRadioChecked(data.selected)
        textView.text = data.groupName
    }

    // Detaches the listener so a programmatic change does not trigger the click callback
    private fun setRadioChecked(checked: Boolean) {
        radioButton.setOnCheckedChangeListener(null)
        radioButton.isChecked = checked
        radioButton.setOnCheckedChangeListener(checkedChangeListener)
    }

    private companion object {
        /**
         * A click reports the position even when the row is already selected, so the owner may
         * receive the same position more than once.
         */
        private fun handleItemClick(holder: RadioGroupViewHolder) {
            holder.onGroupItemClick.invoke(holder.bindingAdapterPosition)
        }

        private fun handleCheckedChange(holder: RadioGroupViewHolder, isChecked: Boolean) {
            // Unchecking is ignored, and only a radio that becomes checked reports the selection.
            if (isChecked) {
                holder.onGroupItemClick.invoke(holder.bindingAdapterPosition)
            }
        }
    }
}
