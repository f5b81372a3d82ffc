package app.podcast.list

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import podcast.R.id as IdRes
import ui.podcast.uimodel.PodcastSectionHeaderUIModel

/**
 * [RecyclerView.ViewHolder] class to represent [PodcastSectionHeaderUIModel] items in a recyclerview.
 */
internal class ImageClickViewHolder(
    itemView: View,
    private val clickListener: PodcastSelectListener
) : RecyclerView.ViewHolder(itemView) {
    private val imageView: ImageView = itemView.findViewById(IdRes.sectionHeaderImage)

    fun bind(sectionUiModel: PodcastSectionHeaderUIModel) {
        // The listener is replaced on every bind, so a recycled view reports the id of the model
        // it now shows.
        imageView.setOnClickListener {
            clickListener.onPodcastSelected(sectionUiModel.id)
        }
    }

    interface PodcastSelectListener {
        fun onPodcastSelected(podcastId: String)
    }
}
