package app.tracker.ui

import app.milavia.TrackerStatus

/**
 * Holds a tracked vehicle's display state; only busId lacks a default.
 */
data class TrackerModel(
    val trackerAction: TrackerStatus = TrackerStatus.START,
    val routeName: String = "",
    val pathName: String = "",
    val stopName: String = "",
    val routeKey: Int = -1,
    val pathId: Int = -1,
    val stopId: Int = -1,
    val busId: String,
    val alias: String = "",
    val updateTime: String = "",
    val remoteBusId: Int? = null
)

/**
 * An empty alias falls back to busId: alias "" with busId "B12" gives "B12".
 */
fun TrackerModel.getTrackerActionName(): String = alias.ifEmpty { busId }

/**
 * An empty routeName yields "" whatever pathName holds.
 */
fun TrackerModel.getRouteName(): String = if (routeName.isEmpty()) "" else "$routeName - $pathName"
