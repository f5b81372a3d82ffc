/*
 * Shows one podcast as a row with a thumbnail, title and artist name, reporting taps on the row to
 * a click handler. bind stores the model as a tag on the item view. The listener, set once in the
 * constructor, reads that tag when tapped, so recycled holders report the podcast bound last.
 */
package discover.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import app.common.DensityUtil
import app.discover2.DiscoverPodcastUIModel
import app.pageconfig.PctSdk
import podcast.R.drawable as DrawableIds
import podcast.R.id as IdRes

class PodcastViewHolder(itemView: View, private val clickHandler: PodcastClickHandler) : RecyclerView.ViewHolder(itemView) {

    private val thumbnail: ImageView = itemView.findViewById(IdRes.thumbnail)
    private val titleView: TextView = itemView.findViewById(IdRes.title)
    private val descriptionView: TextView = itemView.findViewById(IdRes.description)

    init {
        // The bound model is stored as a tag on the item view in bind()
        itemView.setOnClickListener {
            // The non-null cast throws if the row is tapped before bind has set the tag.
            clickHandler.onPodcastClicked(itemView.getTag(IdRes.tag) as DiscoverPodcastUIModel)
        }
    }

    interface PodcastClickHandler {
        fun onPodcastClicked(podcast: DiscoverPodcastUIModel)
    }

    fun bind(data: DiscoverPodcastUIModel) {
        itemView.setTag(IdRes.tag, data)
        // Passes an 8dp corner radius, converted by DensityUtil.dpToPx, to the shared image loader
        // along with the placeholder drawable.
        PctSdk.config.imageLoader.loadImage(data.cover,
                thumbnail,
                DensityUtil.dpToPx(itemView.context, 8.0f).toFloat(),
                ResourcesCompat.getDrawable(itemView.resources, DrawableIds.placeholder, null))
        titleView.text = HtmlCompat.fromHtml(data.title, HtmlCompat.FROM_HTML_MODE_LEGACY)
        descriptionView.text = HtmlCompat.fromHtml(data.artistName, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }
}
