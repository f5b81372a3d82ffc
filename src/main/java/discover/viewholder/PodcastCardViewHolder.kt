/*
 * Shows one podcast as a card with a cover, title and artist name, and reports taps to a click
 * handler. Unlike the tag-based holders, it keeps the bound model in a lateinit field that the
 * click listener reads. Its companion create inflates the card layout for a given parent.
 */
package discover.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import podcast.R.layout as LayoutIds

class PodcastCardViewHolder(itemView: View,
                            private val eventHandler: PodcastCardClickHandler):
        RecyclerView.ViewHolder(itemView)
{

    private val imageView: ImageView = itemView.findViewById(IdRes.image)
    private val titleView: TextView = itemView.findViewById(IdRes.cardTitle)
    private val descriptionView: TextView = itemView.findViewById(IdRes.cardDescription)
    /**
     * bind sets this field, so a tap before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var podcast: DiscoverPodcastUIModel

    init {
        itemView.setOnClickListener {
            eventHandler.onPodcastClicked(podcast)
        }
    }

    fun bind(data: DiscoverPodcastUIModel) {
        podcast = data
        // Passes an 8dp corner radius, converted by DensityUtil.dpToPx, to the shared image loader
        // along with the placeholder drawable.
        PctSdk.config.imageLoader.loadImage(data.cover,
                imageView,
                DensityUtil.dpToPx(itemView.context, 8.0f).toFloat(),
                ResourcesCompat.getDrawable(itemView.resources, DrawableIds.placeholder, null))
        // The title and artist name are parsed as legacy-mode HTML, so markup in the data shows as
        // formatted text.
        titleView.text = HtmlCompat.fromHtml(data.title, HtmlCompat.FROM_HTML_MODE_LEGACY)
        descriptionView.text = HtmlCompat.fromHtml(data.artistName, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    companion object PodcastCardViewHolderFactory {
        fun create(parent: ViewGroup,
                   eventHandler: PodcastCardClickHandler): PodcastCardViewHolder {
            // attachToRoot is false because RecyclerView adds the view to the parent itself.
            val view = LayoutInflater.from(parent.context)
                    .inflate(LayoutIds.podcastCard, parent, false)
            return PodcastCardViewHolder(view, eventHandler)
        }
    }

    interface PodcastCardClickHandler {
        fun onPodcastClicked(podcast: DiscoverPodcastUIModel)
    }
}
