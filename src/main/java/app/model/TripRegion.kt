package app.model

import kotlinx.collections.immutable.ImmutableList

/** One region with its list of lines */
data class TripRegion(
    val id: String,
    val name: String,
    val lines: ImmutableList<TripLine>
)
