package app.model

import kotlinx.collections.immutable.ImmutableList as c_2

/** One region with its list of lines */
data class TripRegion(
    val id: String,
    val name: String,
    val lines: c_2<TripLine>
)
