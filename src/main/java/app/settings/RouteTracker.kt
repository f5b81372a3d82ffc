/*
 * Compares the routes stored in the bus database, read once at construction, with a newer set of
 * routes, and records which ids were added, removed or changed. update must run first, because it
 * refills the three id sets that the getters, hasChanges and buildSummary read. The baseline is
 * never replaced, so every update compares against the same snapshot.
 */
package app.settings

import androidx.core.util.putAll
import android.content.Context
import android.util.SparseArray
import android.util.SparseIntArray
import app.bus.BusDatabase
import app.model.Route
import app.resources2.ResourceIds2

class RouteTracker(context: Context) {
    /**
     * Baseline routes keyed by id. This is empty if the database could not be opened or read.
     */
    private var routes: SparseArray<Route>
    private val latestRoutes = SparseArray<Route>()
    /**
     * Each set stores the id as both key and value and is used only for its keys.
     */
    private val addedIds = SparseIntArray()
    private val removedIds = SparseIntArray()
    private val changedIds = SparseIntArray()

    init {
        // use closes the database after reading. Any exception leaves an empty baseline.
        routes = try {
            BusDatabase.openBusDatabase(context).use { database -> BusDatabase.getAllRoutes(database) }
        } catch (e: Exception) {
            SparseArray()
        }
    }

    private fun StringBuilder.appendRouteNames(routes: List<Route>): StringBuilder =
        append(routes.joinToString(" , ") { it.routeName })

    fun update(newRoutes: SparseArray<Route>) {
        latestRoutes.clear()
        latestRoutes.putAll(newRoutes)

        addedIds.clear()
        removedIds.clear()
        changedIds.clear()

        val oldRoutes = routes
        // With no baseline, every id set stays empty, so nothing counts as added.
        if (oldRoutes.size() == 0) return

        for (index in 0 until oldRoutes.size()) {
            val routeId = oldRoutes.keyAt(index)
            oldRoutes.valueAt(index)

            if (latestRoutes[routeId] == null) {
                removedIds.put(routeId, routeId)
            }
        }

        for (index in 0 until latestRoutes.size()) {
            val routeId = latestRoutes.keyAt(index)
            latestRoutes.valueAt(index)

            val newRoute = latestRoutes[routeId]
            val oldRoute = oldRoutes[routeId]

            // Example: a baseline of {1, 2 with hash a} and new routes {2 with hash b, 3} give
            // removed {1}, added {3} and changed {2}. A route whose old or new hash is null or
            // empty never counts as changed.
            when {
                oldRoute == null -> addedIds.put(routeId, routeId)
                oldRoute.hashMd5 != newRoute?.hashMd5 &&
                    (oldRoute.hashMd5?.length ?: 0) > 0 &&
                    newRoute?.hashMd5?.isNotEmpty() == true -> {
                    changedIds.put(routeId, routeId)
                }
            }
        }
    }

    /**
     * Both getters return the live arrays, which the next update clears.
     */
    fun getRemovedIds() = removedIds

    fun getAddedIds() = addedIds

    fun buildSummary(includesUpdatedRoutes: Boolean, context: Context): String {
        val summary = StringBuilder(context.getString(ResourceIds2.routeChangesTitle))

        try {
            // Stations are visited in Station declaration order. A route whose provider is not a
            // listed code appears in no section.
            for (stationCode in StationCodes.codes) {
                val addedRoutes = mutableListOf<Route>()
                val removedRoutes = mutableListOf<Route>()
                val updatedRoutes = mutableListOf<Route>()

                for (index in 0 until addedIds.size()) {
                    val routeId = addedIds.keyAt(index)
                    addedIds.valueAt(index)

                    val route = latestRoutes[routeId] ?: continue
                    if (stationCode == route.provider) {
                        addedRoutes.add(route)
                    }
                }

                for (index in 0 until removedIds.size()) {
                    val routeId = removedIds.keyAt(index)
                    removedIds.valueAt(index)

                    // Removed routes are looked up in the baseline, because they are absent from
                    // latestRoutes.
                    val route = routes[routeId] ?: continue
                    if (stationCode == route.provider) {
                        removedRoutes.add(route)
                    }
                }

                if (includesUpdatedRoutes) {
                    for (index in 0 until changedIds.size()) {
                        val routeId = changedIds.keyAt(index)
                        changedIds.valueAt(index)

                        val route = latestRoutes[routeId] ?: continue
                        if (stationCode == route.provider) {
                            updatedRoutes.add(route)
                        }
                    }
                }

                val stationSummary = StringBuilder()

                if (addedRoutes.isNotEmpty()) {
                    stationSummary.append(context.getString(ResourceIds2.addedRoutesLabel))
                        .appendRouteNames(addedRoutes)
                        .appendLine()
                }

                if (removedRoutes.isNotEmpty()) {
                    stationSummary.append(context.getString(ResourceIds2.removedRoutesLabel))
                        .appendRouteNames(removedRoutes)
                        .appendLine()
                }

                if (updatedRoutes.isNotEmpty()) {
                    stationSummary.append(context.getString(ResourceIds2.updatedRoutesLabel))
                        .appendRouteNames(updatedRoutes)
                        .appendLine()
                }

                // A station with nothing to report gets no section. Otherwise the summary adds a
                // line break, the ➤➤➤ header with the display name, and one label line per
                // non-empty kind, with names joined by " , ".
                if (stationSummary.isNotEmpty()) {
                    summary.appendLine()
                    summary.append("➤➤➤ ")
                    summary.append(StationCodes.getDisplayName(stationCode))
                    summary.appendLine()
                    summary.append(stationSummary)
                }
            }
        } catch (ignored: Exception) {
        }

        // An exception ends the loop, and the text built so far, at least the title, is returned.
        return summary.toString()
    }

    fun hasChanges(): Boolean {
        // Changed routes are not counted here, and an empty baseline always yields false.
        if (routes.size() <= 0) return false

        return addedIds.size() > 0 || removedIds.size() > 0
    }
}
