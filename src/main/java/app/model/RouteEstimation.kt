/*
 * Maps each stop id of one route to its raw estimation; getEstimation returns null for unknown
 * ids.
 */
package app.model

import android.util.SparseArray
import transit.raw.RawStopEstimation

data class RouteEstimation(
	val routeKey: Int,
	val estimations: SparseArray<RawStopEstimation>
) {
	fun getEstimation(stopId: Int): RawStopEstimation? {
		return if (estimations.indexOfKey(stopId) >= 0) estimations[stopId] else null
	}
}
