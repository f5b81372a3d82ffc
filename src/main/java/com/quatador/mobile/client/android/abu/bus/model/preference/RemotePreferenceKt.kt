/*
 * Reads the favourite database and the tracker store and turns each into the remote group shapes.
 * Stop and route groups keep their local names and order, and all trackers go into a single bus
 * group under the default group label.
 */
@file:JvmName("RemotePreferenceKt")

package com.quatador.mobile.client.android.abu.bus.model.preference

import android.content.Context
import bus.tracker.TrackerStore
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteRouteGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteStopGroup
import favorites.AppDatabaseProvider

/**
 * The locally stored favourites and trackers in the form the preference server takes, for the
 * upload after sign-in. Nothing carries a server id yet.
 */
fun readFromLocal(context: Context): RemotePreference {
    val contents = AppDatabaseProvider.getDatabase(context)
    val stopGroups = contents.favoriteGroups.map { group ->
        RemoteStopGroup.StopGroups(
            name = group.name,
            stops = group.getFavorites().map {
                // Each favourite gives its stop id, name, route key and path id, and id is left at
                // its null default.
                RemoteStopGroup.StopGroups.Stop(stopId = it.stop.stopId, name = it.stop.stopName, route = it.stop.routeKey, pathId = it.stop.pathId)
            },
        )
    }
    val routeGroups = contents.routeGroups.map { group ->
        RemoteRouteGroup.RouteGroups(
            name = group.name,
            routes = group.getRoutes().map { RemoteRouteGroup.RouteGroups.Route(displayName = it.routeName, routeKey = it.routeKey) },
        )
    }
    val trackers = TrackerStore(context).getTrackers()
    // With no trackers the bus list is empty rather than holding one empty group.
    val busGroups = if (trackers.isEmpty()) emptyList() else listOf(
        RemoteBusGroup.BusGroup(
            label = context.getString(R.string.favorites_default_group),
            buses = trackers.map { RemoteBusGroup.BusGroup.Bus(alias = it.alias, licensePlate = it.busId) },
        )
    )
    // Each group's resultsTotal comes from its list size through the default arguments.
    return RemotePreference(RemoteStopGroup(stopGroups), RemoteRouteGroup(routeGroups), RemoteBusGroup(busGroups))
}
