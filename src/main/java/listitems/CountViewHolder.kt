/*
 * Shows a Count's number in a single text row by filling the item_count format string.
 */
package listitems

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import listmodels.Count
import podcast.R

class CountViewHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView) {

    fun bind(data: Count) {
        // The item view must itself be a TextView, or this cast throws on every bind.
        val textView = itemView as TextView
        val context = textView.context

        textView.text =
            context.getString(
                R.string.item_count,
                data.count
            )
    }
}
