/*
 * Base row for the favorites edit list: it inflates the shared item layout and wires up its drag
 * handle and checkbox. Pressing the handle hands this holder to the ItemTouchHelper to start a
 * drag. A checkbox click reports the holder's adapter position at that moment through
 * onItemSelected. Subclasses fill in the row's text and call bindState to set the checkbox and the
 * background.
 */
package favorites.edit

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.resources2.LayoutIds
import app.resources2.ResourceIds
import app.resources2.ViewIds
import app.util3.expandTouchArea

@SuppressLint("ClickableViewAccessibility")
abstract class SelectableViewHolder(
    parent: ViewGroup,
    itemTouchHelper: ItemTouchHelper,
    onItemSelected: (Int) -> Unit,
) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context)
        .inflate(LayoutIds.itemFavoritesEdit, parent, false)
) {
    /**
     * Lazy with !!, so a layout lacking this id fails on first access, which happens in init.
     */
    private val imageView: ImageView by lazy {
        itemView.findViewById<ImageView>(ViewIds.imageView)!!
    }

    private val checkBox: CheckBox by lazy {
        itemView.findViewById<CheckBox>(ViewIds.checkBox)!!
    }

    init {

        // Touching the handle starts dragging the row
        imageView.setOnTouchListener { v, event ->
            if (event?.action == MotionEvent.ACTION_DOWN) {
                itemTouchHelper.startDrag(this)
                true
            } else {
                false
            }
        }
        checkBox.setOnClickListener {
            // The position is read at click time, so it follows rows that have moved; RecyclerView
            // reports NO_POSITION when the holder is not bound to the adapter.
            onItemSelected(bindingAdapterPosition)
        }
        checkBox.expandTouchArea()
    }

    /**
     * checked drives the checkbox and selected drives the background, each set on every bind so
     * that recycled rows carry no old state.
     */
    fun bindState(checked: Boolean, selected: Boolean) {
        checkBox.isChecked = checked
        itemView.background = when {
            selected -> ContextCompat.getDrawable(itemView.context, ResourceIds.selectedBackground)
            else -> ContextCompat.getDrawable(itemView.context, ResourceIds.unselectedBackground)
        }
    }
}
