/*
 * Shows a list of podcast models in a RecyclerView. Each row inflates the podcast item layout into
 * a PodcastViewHolder that shares the one click handler, and binding hands that holder the model
 * at its position.
 */
package app.discover

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.discover2.DiscoverPodcastUIModel
import discover.viewholder.PodcastViewHolder
import podcast.R.layout as LayoutIds

class ChannelListAdapter constructor(
    private val data: List<DiscoverPodcastUIModel>,
    private val eventHandler: PodcastViewHolder.PodcastClickHandler
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = data.size

    /**
     * There is no getItemViewType override, so every holder comes from onCreateViewHolder below
     * and the cast always matches.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as PodcastViewHolder).bind(data[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(LayoutIds.podcastItem, parent, false)
        return PodcastViewHolder(view, eventHandler)
    }

}
