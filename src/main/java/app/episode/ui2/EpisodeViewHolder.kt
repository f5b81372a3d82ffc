/*
 * Fills one episode row from an EpisodeUIModel and sends taps on the row or its more button to an
 * EpisodeEventListener. The click listeners are set once in init, and bind stores the current
 * model as a view tag, so a recycled holder always reports the model it last showed. bind has two
 * display states. When the episode is playing, it shows a progress bar, a loader or status icon
 * and the now-playing label. Otherwise it shows a play icon with either progress text or duration
 * text.
 */
package app.episode.ui2

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import app.common.DensityUtil
import app.pageconfig.PctSdk
import app.episode.ui.EpisodeUIModel
import com.yahoo.widget.FujiLoader
import podcast.R

/**
 * showSubtitle is read only once, in init, so a holder keeps its subtitle visibility for its whole
 * life.
 */
class EpisodeViewHolder(
    itemView: View,
    private val eventHander: EpisodeEventListener,
    showSubtitle: Boolean = true
) : RecyclerView.ViewHolder(itemView) {

    /**
     * Both callbacks get the model stored by the most recent bind, not a copy taken when the
     * listener was set.
     */
    interface EpisodeEventListener {
        fun onItemClick(data: EpisodeUIModel)
        fun onMoreClick(data: EpisodeUIModel)
    }

    private val artwork = itemView.findViewById<ImageView>(R.id.episode_artwork)
    private val title = itemView.findViewById<TextView>(R.id.episode_title)
    private val subtitle = itemView.findViewById<TextView>(R.id.episode_subtitle)
    private val description = itemView.findViewById<TextView>(R.id.episode_description)
    private val actionButton = itemView.findViewById<View>(R.id.episode_more)
    private val status = itemView.findViewById<ImageView>(R.id.episode_status_icon)
    private val statusText = itemView.findViewById<TextView>(R.id.episode_status_text)
    private val duration = itemView.findViewById<TextView>(R.id.episode_duration)
    private val playProgress = itemView.findViewById<ProgressBar>(R.id.episode_playing_progress)
    private val loading = itemView.findViewById<FujiLoader>(R.id.loader)

    init {
        // bind still sets subtitle text even when the view is GONE, so this setting is the only
        // thing that hides it.
        subtitle.visibility = if (showSubtitle) View.VISIBLE else View.GONE

        // The loader is tinted once with the theme's primary color, the same color used for the
        // progress tint in bind.
        loading.setColorFilter(PctSdk.config.theme.primaryColor, PorterDuff.Mode.SRC_ATOP)

        actionButton.setOnClickListener {
            // The cast needs bind to have run first, because before that the tag is null and the
            // cast throws.
            val data = itemView.getTag(R.id.episode_tag) as EpisodeUIModel
            eventHander.onMoreClick(data)
        }

        itemView.setOnClickListener {
            val data = itemView.getTag(R.id.episode_tag) as EpisodeUIModel
            eventHander.onItemClick(data)
        }
    }

    fun bind(data: EpisodeUIModel) {
        // The tag is set before anything else so both click listeners see this model as soon as
        // the row is reused.
        itemView.setTag(R.id.episode_tag, data)
        // A null coverUrl clears the artwork, so a recycled row never keeps the previous episode's
        // image.
        data.coverUrl?.apply {
            val imageLoader = PctSdk.config.imageLoader
            imageLoader.loadImage(
                this,
                artwork,
                DensityUtil.dpToPx(itemView.context, 4f).toFloat(),
                ResourcesCompat.getDrawable(itemView.resources, R.drawable.broken_image, null)
            )
        } ?: artwork.setImageDrawable(null)
        title.text = HtmlCompat.fromHtml(data.title, HtmlCompat.FROM_HTML_MODE_LEGACY)
        // Uses podcastTitle if present, then artist, then an empty string, so fromHtml never gets
        // null.
        val publisher: String = (data.podcastTitle ?: data.artist) ?: ""
        subtitle.text = HtmlCompat.fromHtml(
            publisher,
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        description.text = data.desc
        duration.text = data.publishDate

        // Reset on every bind, and shown again only in the playing branch. INVISIBLE keeps its
        // layout space, so rows stay the same height.
        playProgress.visibility = View.INVISIBLE

        // The playing state needs both flags, so an episode that is current but paused uses the
        // else branch.
        if (data.isNowPlaying && data.isPlaying) {
            // The loader and the status icon are exclusive: isLoading shows the loader and hides
            // the icon, and the reverse otherwise.
            loading.visibility = if (data.isLoading) View.VISIBLE else View.GONE
            status.setImageResource(R.drawable.broken_image_media)
            status.visibility = if (data.isLoading) View.GONE else View.VISIBLE
            playProgress.progressTintList =
                    ColorStateList.valueOf(PctSdk.config.theme.primaryColor)
            // Both values are whole seconds after integer division. For example, 3,725,000 ms
            // total and 1,500,000 ms played give max 3725 and progress 1500, about 40% filled.
            playProgress.max = (data.durationMillis / 1000).toInt()
            playProgress.progress = (data.playingProgressMillis / 1000).toInt()
            playProgress.visibility = View.VISIBLE
            statusText.text = itemView.resources.getString(R.string.scarlet_string_now_playing)
        } else {
            // Undo any loading or hidden-icon state left by an earlier playing bind of this
            // recycled holder.
            loading.visibility = View.GONE
            status.visibility = View.VISIBLE
            // Playback-progress text wins when it is non-empty. Otherwise the plain duration text
            // is shown.
            statusText.text = if (data.playRecordProgressDisplayText.isEmpty()) {
                data.durationDisplayText
            } else {
                data.playRecordProgressDisplayText
            }
            status.setImageResource(R.drawable.broken_image_ic_play)
        }
    }

}
