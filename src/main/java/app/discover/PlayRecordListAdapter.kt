/*
 * Shows a list of play records in a RecyclerView. It creates a PlayRecordViewHolder for each row
 * with the shared click handler and binds the record at that position.
 */
package app.discover

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.discover2.DiscoverPlayRecordUIModel
import discover.viewholder.PlayRecordViewHolder
import podcast.R.layout as LayoutIds

class PlayRecordListAdapter constructor(
        private val data: List<DiscoverPlayRecordUIModel>,
        private val eventHandler: PlayRecordViewHolder.PlayRecordClickHandler
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as PlayRecordViewHolder).bind(data[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Reuses the same podcast item layout as ChannelListAdapter, so play records fill the same
        // row views.
        val view = LayoutInflater.from(parent.context).inflate(LayoutIds.podcastItem, parent, false)
        return PlayRecordViewHolder(view, eventHandler)
    }

}
