/*
 * Shows one play record as a thumbnail, title and podcast name, and reports taps on the row to a
 * click handler. The listener is set once in the constructor and reads the model back from the
 * item view's tag. A recycled holder therefore reports the model its latest bind stored.
 */
package discover.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import app.common.DensityUtil
import app.discover2.DiscoverPlayRecordUIModel
import app.pageconfig.PctSdk
import podcast.R.drawable as DrawableIds
import podcast.R.id as IdRes

class PlayRecordViewHolder(
    itemView: View,
    private val clickHandler: PlayRecordClickHandler
) : RecyclerView.ViewHolder(itemView) {

    private val thumbnail: ImageView = itemView.findViewById(IdRes.thumbnail)
    private val titleView: TextView = itemView.findViewById(IdRes.title)
    private val descriptionView: TextView = itemView.findViewById(IdRes.description)

    init {
        // The bound model is stored as a tag on the item view in bind()
        itemView.setOnClickListener {
            // The non-null cast throws if the row is tapped before any bind has set the tag.
            clickHandler.onPlayRecordClicked(itemView.getTag(IdRes.tag) as DiscoverPlayRecordUIModel)
        }
    }

    interface PlayRecordClickHandler {
        fun onPlayRecordClicked(playRecord: DiscoverPlayRecordUIModel)
    }

    fun bind(data: DiscoverPlayRecordUIModel) {
        itemView.setTag(IdRes.tag, data)
        // Passes an 8dp corner radius, converted by DensityUtil.dpToPx, to the shared image loader
        // along with the placeholder drawable.
        PctSdk.config.imageLoader.loadImage(data.cover,
                thumbnail,
                DensityUtil.dpToPx(itemView.context, 8.0f).toFloat(),
                ResourcesCompat.getDrawable(itemView.resources, DrawableIds.placeholder, null))
        // The title and podcast name are parsed as legacy-mode HTML before display.
        titleView.text = HtmlCompat.fromHtml(data.title, HtmlCompat.FROM_HTML_MODE_LEGACY)
        descriptionView.text = HtmlCompat.fromHtml(data.podcastName, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }
}
