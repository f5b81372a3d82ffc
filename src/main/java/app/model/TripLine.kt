package app.model

import kotlinx.collections.immutable.ImmutableList

/** A single line with its cities, route key and URLs */
data class TripLine(
    val id: String,
    val name: String,
    val description: String,
    val cities: ImmutableList<String>,
    val routeKey: Int,
    val ticketUrl: String,
    val timeUrl: String,
    val webUrl: String
)
