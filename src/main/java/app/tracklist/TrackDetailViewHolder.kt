/*
 * Binds a track detail row. It shows the episode's HTML description with clickable links and its
 * publish date. Plain web addresses in the text are linkified, and the HTML's own anchors are then
 * restored on top of them. Link taps go through UrlClickHandler to the URL handler from
 * PctSdk.config.
 */
package app.tracklist

import android.text.Spannable
import android.text.Spanned
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.core.text.util.LinkifyCompat
import androidx.recyclerview.widget.RecyclerView
import app.common.LinkClickMovementMethod
import app.episode.ui.EpisodeUIModel
import app.pageconfig.PctSdk
import podcast.R.id as IdRes

class TrackDetailViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    /**
     * Despite the field names, titleView holds the description and artistView holds the publish
     * date.
     */
    private val titleView: TextView = itemView.findViewById(IdRes.track_description)
    private val artistView: TextView = itemView.findViewById(IdRes.track_publish_date)

    fun bindTrack(track: EpisodeUIModel) {
        // A null description is rendered as an empty string.
        titleView.text = HtmlCompat.fromHtml(track.desc.orEmpty(), 0)
        titleView.setLinksClickable(true)
        // Linkifying drops the links already in the text, so the HTML's anchors are put back after it.
        val anchors = (titleView.text as Spanned).let { text -> text.getSpans(0, text.length, URLSpan::class.java).map { Triple(it, text.getSpanStart(it), text.getSpanEnd(it)) } }
        LinkifyCompat.addLinks(titleView, Linkify.WEB_URLS)
        (titleView.text as? Spannable)?.let { text -> anchors.forEach { (span, start, end) -> text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) } }
        titleView.movementMethod = UrlClickHandler()
        artistView.text = track.publishDate
    }

    /**
     * Sends tapped link URLs to PctSdk.config.urlHandler. A null URL is ignored.
     */
    class UrlClickHandler : LinkClickMovementMethod() {
        override fun openUrl(url: String?) {
            url?.let { PctSdk.config.urlHandler.openUrl(it) }
        }
    }
}
