/*
 * Shows a list of strings as checkboxes or radio buttons, depending on a flag read once from the
 * view's XML attributes when it is built. setItems installs a new adapter with the starting
 * selection and a callback. Each row click goes from the holder to the adapter's toggleSelection,
 * which updates the adapter's own set, runs the callback with this view as receiver and then
 * rebinds every row. Callers read the result through selectPos or selectionPositions, and both are
 * null until setItems has installed an adapter.
 */
package com.quatador.mobile.client.android.abu.bus.ui.recyclerview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RadioButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bus.input.FixedHeightRecyclerView
import app.resources2.LayoutIds
import app.resources2.StyleableIds
import app.resources2.ViewIds

class SelectionRecyclerView : FixedHeightRecyclerView {

    /**
     * Fixed for the life of the view, and every adapter built by setItems receives this value.
     */
    private val multiSelect: Boolean

    constructor(context: Context) : super(context) {
        multiSelect = readMultiSelect(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        multiSelect = readMultiSelect(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        multiSelect = readMultiSelect(attrs)
    }

    /**
     * The code-only constructor passes null, and a missing attribute reads as false, so both give
     * single-select; the typed array is recycled right after the read.
     */
    private fun readMultiSelect(attrs: AttributeSet?): Boolean = attrs?.let {
        context.obtainStyledAttributes(it, StyleableIds.SelectionRecyclerView)?.run {
            getBoolean(StyleableIds.SelectionRecyclerView_multiSelect, false)
                .also { recycle() }
        }
    } ?: false

    fun setItems(
        list: List<String>, selectedPositions: Set<Int>,
        listener: (SelectionRecyclerView.() -> Unit)? = null
    ) {
        // Each call replaces the adapter and drops any earlier selection state; the lambda runs
        // the listener with this view as receiver, so the listener can read selectPos directly.
        adapter = SelectionAdapter(list, selectedPositions, multiSelect) {
            listener?.invoke(this)
        }
        layoutManager = LinearLayoutManager(context)
    }

    /**
     * Takes the first element in the set's insertion order, so a starting set of {3, 1} gives 3
     * until the first click.
     */
    val selectPos: Int?
        get() = (adapter as? SelectionAdapter)?.getSelectedPosition()

    /**
     * Returns a copy, so callers cannot change the adapter's set through it.
     */
    val selectionPositions: Set<Int>?
        get() = (adapter as? SelectionAdapter)?.getSelectedPositions()

    private class SelectionAdapter(
        private val items: List<String>,
        selected: Set<Int>, // Initial selected positions
        private val multiSelect: Boolean,
        private val onSelectionChanged: () -> Unit
    ) : RecyclerView.Adapter<BaseViewHolder>() {

        // Copies the starting set, so later toggles never touch the caller's set.
        private val selectedPositions = mutableSetOf<Int>().apply {
            addAll(selected)
        }

        override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int
        ): BaseViewHolder {
            // viewType is ignored, so every row uses the same kind of holder for the whole list.
            return if (multiSelect) {
                CheckBoxViewHolder(parent) { toggleSelection(it) }
            } else {
                RadioButtonViewHolder(parent) { toggleSelection(it) }
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        // In multi mode a click flips that row's membership; in single mode a click on the row
        // already selected keeps it selected, because the set is cleared and then refilled, so it
        // cannot be deselected.
        private fun toggleSelection(position: Int) {
            if (multiSelect) {
                if (selectedPositions.contains(position)) {
                    selectedPositions.remove(position)
                } else {
                    selectedPositions.add(position)
                }
            } else {
                // For single-select, clear previous selections
                selectedPositions.clear()
                selectedPositions.add(position)
            }
            onSelectionChanged()
            // All rows are rebound because in single mode the row that was checked before must
            // also be unchecked.
            notifyDataSetChanged()
        }

        fun getSelectedPosition(): Int? {
            return selectedPositions.firstOrNull()
        }

        fun getSelectedPositions(): Set<Int> = selectedPositions.toSet()

        override fun onBindViewHolder(
            holder: BaseViewHolder, position: Int
        ) {
            val item = items[position]
            holder.text = item
            // The check state always comes from the set, which overrides the button's own toggle
            // on click once the rebind runs.
            holder.isChecked = selectedPositions.contains(position)
        }
    }

    private abstract class BaseViewHolder(
        itemView: View, private val listener: (Int) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        abstract val checkable: CompoundButton

        var text: String
            get() = checkable.text.toString()
            set(text) {
                checkable.text = text
            }

        var isChecked: Boolean
            get() = checkable.isChecked
            set(checked) {
                checkable.isChecked = checked
            }

        private fun onItemClick(view: View) {
            // This is NO_POSITION while the adapter has pending changes or the item is being
            // removed, and such clicks are dropped.
            val pos = bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                listener.invoke(pos)
            }
        }

        /**
         * Uses a click listener rather than a checked-change listener, so setting isChecked in
         * onBindViewHolder does not feed back into toggleSelection.
         */
        protected fun bindClickListener(button: Button) {
            button.setOnClickListener { onItemClick(it) }
        }
    }

    /**
     * The checkbox_item layout must contain a CheckBox with id checkBox, or the lookup below
     * fails.
     */
    private class CheckBoxViewHolder(
        parent: ViewGroup, listener: (Int) -> Unit
    ) : BaseViewHolder(
        LayoutInflater.from(parent.context).inflate(
            LayoutIds.checkbox_item, parent, false
        ), listener
    ) {

        private val checkBox: CheckBox = itemView.findViewById(ViewIds.checkBox)

        override val checkable: CheckBox
            get() = checkBox

        init {
            bindClickListener(checkable)
        }
    }

    /**
     * The radio_item layout must contain a RadioButton with id radioButton.
     */
    private class RadioButtonViewHolder(
        parent: ViewGroup, listener: (Int) -> Unit
    ) : BaseViewHolder(
        LayoutInflater.from(parent.context).inflate(
            LayoutIds.radio_item, parent, false
        ), listener
    ) {

        private val radioButton: RadioButton = itemView.findViewById(ViewIds.radioButton)

        override val checkable: RadioButton
            get() = radioButton

        init {
            bindClickListener(checkable)
        }
    }
}
