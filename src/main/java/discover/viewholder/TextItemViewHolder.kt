/*
 * Shows a section header with a title and an optional action label. Taps on the action are passed,
 * together with the bound header model, to a click handler.
 */
package discover.viewholder

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.discover2.DiscoverSectionHeaderUIModel
import podcast.R.id as IdRes

class TextItemViewHolder(
    itemView: View,
    eventHandler: TextItemClickHandler
) :
    RecyclerView.ViewHolder(itemView) {

    private val titleView: TextView = itemView.findViewById(IdRes.headerTitle)
    private val actionView: TextView = itemView.findViewById(IdRes.action)

    init {
        actionView.setOnClickListener {
            // The bound model is stored as a tag on the item view, not on the action view
            val tag = itemView.getTag(IdRes.tag)
            // The safe cast makes a tap before any bind do nothing instead of throwing.
            val viewHolderData = tag as? DiscoverSectionHeaderUIModel
            if (viewHolderData != null) {
                val context = it.context
                eventHandler.onActionClicked(context, viewHolderData)
            }
        }
    }

    fun bind(data: DiscoverSectionHeaderUIModel) {
        itemView.setTag(IdRes.tag, data)

        titleView.text = data.title
        val link = data.link
        // The action appears only for a non-null, non-blank link, whose text becomes the label. An
        // empty or all-space link hides the action with GONE, so it takes no space.
        if (link != null && link.isNotBlank()) {
            actionView.text = link
            actionView.visibility = View.VISIBLE
        } else {
            actionView.visibility = View.GONE
        }
    }

    interface TextItemClickHandler {
        fun onActionClicked(context: Context, item: DiscoverSectionHeaderUIModel)
    }
}
