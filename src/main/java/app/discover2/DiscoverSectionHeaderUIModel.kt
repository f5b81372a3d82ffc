package app.discover2

import app.episode.ui.ListItemModel

/**
 * link could be null.
 */
data class DiscoverSectionHeaderUIModel(
    val moduleOrder: Int,
    val title: String,
    val link: String? = null,
    val module: ListItemModel? = null
) : ListItemModel
