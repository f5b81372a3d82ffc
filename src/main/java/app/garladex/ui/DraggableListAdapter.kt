/*
 * Backs a RecyclerView whose rows can be reordered by dragging up or down, with subclasses
 * supplying each row's title and subtitle. Each view holder gets the shared ItemTouchHelper, which
 * is attached when the adapter is attached to a RecyclerView. Drags start only from a holder's
 * handle, because long-press dragging and swiping are off. As a dragged row passes others, onMove
 * calls moveItem, which reorders items in place, notifies the RecyclerView and then runs the
 * onItemsMoved hook.
 */
package app.garladex.ui

import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections

abstract class DraggableListAdapter<T>(items: List<T>) : RecyclerView.Adapter<DraggableViewHolder>() {

    val items: List<T> = items

    /**
     * One helper per adapter, shared by every holder it creates so each can start drags on it.
     */
    private val touchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {

        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
            return makeMovementFlags(dragFlags, 0)
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // Positions are read fresh at each call, after earlier moves have already been applied
            // to items.
            val from = viewHolder.adapterPosition
            val to = target.adapterPosition
            (recyclerView.adapter as? DraggableListAdapter<*>)?.moveItem(from, to)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
        override fun isLongPressDragEnabled(): Boolean = false
        override fun isItemViewSwipeEnabled(): Boolean = false
    })

    override fun getItemCount(): Int {
        return items.size
    }

    fun getItem(position: Int): T {
        return items[position]
    }

    abstract fun getTitle(position: Int): String
    abstract fun getSubtitle(position: Int): String

    override fun onBindViewHolder(holder: DraggableViewHolder, position: Int) {
        holder.bind(getTitle(position), getSubtitle(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DraggableViewHolder {
        return DraggableViewHolder(parent, touchHelper)
    }

    open fun onItemsMoved() {}

    /**
     * Example: moving from 1 to 4 swaps (1,2), (2,3), (3,4), so the item lands at 4 and the old
     * items 2 to 4 slide to 1 to 3. Moving from 4 to 1 swaps (4,3), (3,2), (2,1). Equal positions
     * swap nothing but still notify and call onItemsMoved.
     */
    fun moveItem(fromPosition: Int, toPosition: Int) {
        val start = fromPosition.coerceAtMost(toPosition)
        val end = fromPosition.coerceAtLeast(toPosition)
        // Shift the moved item one step at a time so the items in between keep their order
        if (fromPosition < toPosition) {
            for (i in start until end) {
                Collections.swap(items, i, i + 1)
            }
        } else {
            for (i in end downTo start + 1) {
                Collections.swap(items, i, i - 1)
            }
        }
        notifyItemMoved(fromPosition, toPosition)
        onItemsMoved()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        touchHelper.attachToRecyclerView(recyclerView)
    }
}
