/*
 * Row holder for the draggable list: it inflates the row layout, fills the title and subtitle, and
 * starts a drag on the adapter's ItemTouchHelper when the handle is touched.
 */
package app.garladex.ui

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.resources2.LayoutIds
import app.resources2.ViewIds

@SuppressLint("ClickableViewAccessibility")
class DraggableViewHolder(parent: ViewGroup, itemTouchHelper: ItemTouchHelper) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(LayoutIds.draggableItem, parent, false)
) {
    val titleView: TextView = itemView.findViewById(ViewIds.draggableTitle)
    val subtitleView: TextView = itemView.findViewById(ViewIds.draggableSubtitle)

    private val handleView: ImageView = itemView.findViewById(ViewIds.dragHandle)

    fun bind(title: String, subtitle: String) {
        titleView.text = title
        subtitleView.text = subtitle
    }

    init {
        // Only the initial touch-down starts the drag and is consumed; later events return false,
        // since the helper follows the rest of the gesture once dragging has begun.
        handleView.setOnTouchListener { _, e ->
            if (e?.action == MotionEvent.ACTION_DOWN) {
                itemTouchHelper.startDrag(this)
                true
            } else {
                false
            }
        }
    }
}
