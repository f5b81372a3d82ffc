/*
 * Shows a row whose whole item view, once bound, opens the in-app browser with a title and URL
 * taken from string resources.
 */
package discover.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.episode.ui.ListItemModel
import com.valsatec.android.podcast.ui.common.activity.BrowserActivity
import podcast.R.string as Strings

class BrowserLinkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    class BrowserLinkItem : ListItemModel

    fun bind(data: BrowserLinkItem) {
        // Both strings are read from the view's context at tap time, not when the row is bound.
        itemView.setOnClickListener {
            val title = itemView.context.getString(Strings.browserTitle)
            val url = itemView.context.getString(Strings.browserUrl)
            BrowserActivity.start(itemView.context, title, url)
        }
    }
}
