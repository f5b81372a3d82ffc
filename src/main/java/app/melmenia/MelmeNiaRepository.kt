/*
 * Fetches airports with their routes on the I/O dispatcher and returns each airport paired with
 * its routes, sorted by the number in the route name and then by name ignoring case. The count
 * lookup calls the data source on the caller's context.
 */
package app.melmenia

import app.airport.MelmeNiaDataSource
import app.coroutines.AppDispatchers
import app.model.Route
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class MelmeNiaRepository(
  private val ioDispatcher: CoroutineDispatcher = AppDispatchers.io(),
  private val dataSource: MelmeNiaDataSource = MelmeNiaDataSource(),
) {
  suspend fun getAirports(): List<Pair<String, List<Route>>> =
    withContext(ioDispatcher) {
      dataSource.getAirports()
        .map { (airport, routes) -> airport to routes.sortedWith(::compareRoutes) }
    }

  suspend fun getAirportCount(): Int? = dataSource.getDefaultAirport()

  // Orders by the number in the route name, then by the name itself ignoring case
  private fun compareRoutes(a: Route, b: Route): Int =
    compareValues(
      busNumberOf(a),
      busNumberOf(b),
    ).let { busNumberComparison ->
      if (busNumberComparison != 0) {
        busNumberComparison
      } else {
        a.routeName.orEmpty().compareTo(b.routeName.orEmpty(), ignoreCase = true)
      }
    }

  private fun busNumberOf(route: Route): Int = route.busNumber()
}

/**
 * Keeps only digits and dots, so "12A" gives 12, while a null name, a name with no digits or a
 * result like "1.5" gives 0.
 */
private fun Route.busNumber(): Int =
  routeName
    .orEmpty()
    .replace(Regex("[^\\d.]"), "")
    .toIntOrNull() ?: 0
