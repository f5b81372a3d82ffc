package app.podcast.list

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import app.common.DensityUtil
import app.common.LinkClickMovementMethod
import app.following.FollowableType
import app.pageconfig.PctSdk
import com.valsatec.android.podcast.core.utils.view.ExpandableTextView
import com.valsatec.android.podcast.follow.view.FollowButton
import linkify.LinkifyUtil
import podcast.R.drawable as DrawableIds
import podcast.R.id as IdRes
import ui.podcast.uimodel.PodcastUIModel

/**
 * [RecyclerView.ViewHolder] class to represent [PodcastUIModel] items in a recyclerview.
 */
internal class PodcastViewHolder(
    itemView: View,
    onFollowButtonClickedListener: FollowButton.ClickListener
) : RecyclerView.ViewHolder(itemView) {
    private val thumbnailView: ImageView = itemView.findViewById(IdRes.podcastThumbnail)
    private val titleView: TextView = itemView.findViewById(IdRes.podcastTitle)
    private val subtitleView: TextView = itemView.findViewById(IdRes.podcastSubtitle)
    private val descriptionView: ExpandableTextView = itemView.findViewById(IdRes.podcastDescription)
    /**
     * The listener is attached once here, so bind() only refreshes the button's state and never
     * replaces the listener.
     */
    private val followButton: FollowButton =
        itemView.findViewById<FollowButton>(IdRes.followButton).apply {
            setClickedListener(onFollowButtonClickedListener)
        }

    /**
     * Link taps in the description open through the SDK config delegate rather than the default
     * link handling.
     */
    class LinkClickHandler : LinkClickMovementMethod() {
        override fun openUrl(url: String) {
            PctSdk.config.delegate.openUrl(url)
        }
    }

    fun bind(podcast: PodcastUIModel) {
        titleView.text = HtmlCompat.fromHtml(podcast.title, HtmlCompat.FROM_HTML_MODE_LEGACY)
        subtitleView.text =
            HtmlCompat.fromHtml(podcast.subtitle, HtmlCompat.FROM_HTML_MODE_LEGACY)
        descriptionView.text =
            HtmlCompat.fromHtml(podcast.description, HtmlCompat.FROM_HTML_MODE_LEGACY)
        descriptionView.linksClickable = true
        // This runs after the HTML text is assigned, so links are found in the text that is
        // actually shown.
        LinkifyUtil.addLinks(descriptionView, 1)
        // Without a movement method, the linked spans would not respond to taps.
        descriptionView.movementMethod = LinkClickHandler()

        // The 8 dp value is converted to pixels for this context's density, for example 16 px at
        // density 2.0.
        PctSdk.config.imageLoader.loadImage(
            podcast.imageUrl,
            thumbnailView,
            DensityUtil.dpToPx(itemView.context, 8f).toFloat(),
            itemView.resources.getDrawable(DrawableIds.podcastPlaceholder)
        )
        followButton.bind(
            podcast.isFollowing,
            FollowableType.PODCAST,
            podcast.title,
            podcast.imageUrl,
            podcast.subtitle
        )
    }
}
