/*
 * Turns preference-server stop and route groups back into local favourite groups and route groups,
 * looking each stop and route up in the bus database that each call opens. Server ids become the
 * local pref ids, and a missing id becomes 0.
 */
package com.quatador.mobile.client.android.abu.bus.model.preference.remote

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.SparseArray
import app.bus.BusDatabase
import app.favorites.stop.StopInfo
import app.model.Route
import app.model.Stop
import app.transit.favorites.FavoriteGroup
import com.quatador.mobile.client.android.abu.bus.model.RouteGroup

/**
 * A stop the bus database no longer holds stays in the group as an invalid favorite.
 */
fun List<RemoteStopGroup.StopGroups.Stop>.toFavorites(db: SQLiteDatabase, routes: SparseArray<Route>): List<StopInfo> =
    map { remote ->
        val route = routes.get(remote.route) ?: BusDatabase.getRouteByKey(db, remote.route)?.also { routes.put(remote.route, it) }
        val stop = BusDatabase.getStop(db, remote.route, remote.stopId)
        if (stop != null) {
            // The true flag marks a stop found in the database, and the fallback below passes
            // false.
            StopInfo.create(stop.copy(remoteStopPrefId = remote.id ?: 0), true)
        } else {
            // The fallback keeps the remote name, path and stop id, takes provider and route name
            // from the route when it is found and empty strings otherwise, and zeroes the rest.
            StopInfo.create(
                Stop(route?.provider ?: "", remote.route, route?.routeName ?: "", remote.pathId, "",
                    remote.stopId, remote.name, 0, 0.0, 0.0, remoteStopPrefId = remote.id ?: 0),
                false,
            )
        }
    }

fun toGroupList(remote: RemoteStopGroup?, context: Context): List<FavoriteGroup> {
    val groups = remote?.stopGroups ?: return emptyList()
    val db = BusDatabase.openBusDatabaseForUse(context)
    // All groups share one route cache, but a key is cached only when the database has it, so a
    // missing route is looked up again for each of its stops.
    val routes = SparseArray<Route>()
    return groups.map { remoteGroup ->
        FavoriteGroup(remoteGroup.id ?: 0, remoteGroup.name).also {
            it.addFavorites(remoteGroup.stops.toFavorites(db, routes))
        }
    }
}

fun RemoteRouteGroup?.toRouteGroups(context: Context): List<RouteGroup> {
    val groups = this?.routeGroups ?: return emptyList()
    val db = BusDatabase.openBusDatabaseForUse(context)
    // A route missing from the database is dropped from its group, whereas a missing stop stays as
    // an invalid entry.
    return groups.map { group ->
        RouteGroup(
            group.routes.mapNotNull { remote ->
                BusDatabase.getRouteByKey(db, remote.routeKey)?.copy(remoteRoutePrefId = remote.id ?: 0)
            },
            group.id,
            group.name,
        )
    }
}
