package app.model

import kotlinx.collections.immutable.ImmutableList as c_2

/** A single line with its cities, route key and URLs */
data class TripLine(
    val id: String,
    val name: String,
    val description: String,
    val cities: c_2<String>,
    val routeKey: Int,
    val ticketUrl: String,
    val timeUrl: String,
    val webUrl: String
)
