/*
 * Holds a station list and a location, and when invoked returns whatever nearestStationIndex
 * computes for that list and location.
 */
package app.railway

import android.location.Location
import app.train.TrainStation
import kotlinx.collections.immutable.ImmutableList
import kotlinx.coroutines.CoroutineScope

class NearestStationSearch(
    private val stations: ImmutableList<TrainStation>,
    private val location: Location,
) {
    suspend operator fun invoke(scope: CoroutineScope): Int = nearestStationIndex(stations, location)
}
