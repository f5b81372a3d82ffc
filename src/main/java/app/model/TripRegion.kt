package app.model

import Yf.c_2

/** One region with its list of lines */
data class TripRegion(
    val id: String,
    val name: String,
    val lines: c_2<TripLine>
)
