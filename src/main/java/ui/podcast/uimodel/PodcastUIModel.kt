package ui.podcast.uimodel

import app.episode.ui.ListItemModel
import app.podcast.Podcast

/**
 * The header row of a podcast page.
 */
data class PodcastUIModel(
    val id: String,
    val title: String,
    val subtitle: String,
    val description: String,
    val imageUrl: String,
    val isFollowing: Boolean = false
) : ListItemModel

/**
 * The row above a podcast's episodes.
 */
data class PodcastSectionHeaderUIModel(val id: String) : ListItemModel

fun Podcast.createUIModel(): PodcastUIModel =
    PodcastUIModel(id, title, artistName, description, cover)
