/*
 * Binds a track list row with the episode title, podcast title and cover artwork. Both titles are
 * parsed as HTML. The artwork is loaded through the image loader from PctSdk.config, with a
 * placeholder drawable. When the load succeeds, the bitmap is passed to the holder's
 * OnBitmapLoadListener. Taps on the podcast title call OnTrackClickListener with the bound track.
 */
package app.tracklist

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import app.common.DensityUtil
import app.episode.ui.EpisodeUIModel
import app.pageconfig.ImageLoader
import app.pageconfig.PctSdk
import podcast.R.drawable as DrawableIds
import podcast.R.id as IdRes

/**
 * Both listeners are fixed when the holder is created and are shared by every track it later
 * binds.
 */
class TrackViewHolder(itemView: View, private val clickListener: OnTrackClickListener, private val loadListener: OnBitmapLoadListener): RecyclerView.ViewHolder(itemView) {
    interface OnTrackClickListener {
        fun onTrackClick(track: EpisodeUIModel)
    }
    interface  OnBitmapLoadListener {
        fun onBitmapLoaded(bitmap: Bitmap)
    }
    private val artworkView: ImageView = itemView.findViewById(IdRes.track_artwork)
    private val titleView: TextView = itemView.findViewById(IdRes.track_title)
    private val artistView: TextView = itemView.findViewById(IdRes.track_podcast_title)

    fun bindTrack(track: EpisodeUIModel) {
        titleView.text = HtmlCompat.fromHtml(track.title, 0)
        artistView.text = HtmlCompat.fromHtml(track.podcastTitle.orEmpty(), 0)
        // 8dp is converted to pixels for this row's context and passed to the loader as a Float.
        PctSdk.config.imageLoader.loadImage(track.coverUrl, artworkView, DensityUtil.dpToPx(itemView.context, 8f).toFloat(), itemView.resources.getDrawable(DrawableIds.placeholder_artwork), object:
            ImageLoader.LoadCallback {
                // A failed load does nothing more here, so the listener is not called.
                override fun onLoadFailed(view: ImageView, e: Throwable?) {
                }

                override fun onLoadSuccess(view: ImageView, bitmap: Bitmap) {
                    loadListener.onBitmapLoaded(bitmap)
                }
        })
        // Only the podcast title view gets this listener. It is replaced on each bind, so a tap
        // always reports the most recently bound track.
        artistView.setOnClickListener {
            clickListener.onTrackClick(track)
        }
    }
}
