package app.podcast2

import app.episode.ui.ListItemModel
import app.podcast.Podcast
import listmodels.Count
import listmodels.ListItem

/**
 * The first row of the search results: how many podcasts matched.
 */
data class SearchHeaderUIModel(override val count: Int) : ListItemModel, Count {
    fun getResultCount(): Int = count
}

/**
 * A podcast found by the search.
 */
data class SearchPodcastUIModel(
    val id: String,
    override val title: String,
    override val description: String,
    override val imageUrl: String?
) : ListItemModel, ListItem {
    fun getPodcastId(): String = id

    fun getTrackingInfo(): String = title
}

object SearchItemMapper {
    fun map(podcast: Podcast): SearchPodcastUIModel =
        SearchPodcastUIModel(podcast.id, podcast.title, podcast.artistName, podcast.cover)
}
