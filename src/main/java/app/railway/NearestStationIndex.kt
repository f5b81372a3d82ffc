package app.railway

import android.location.Location
import app.train.TrainStation

/**
 * Index of the station closest to location in meters, or -1 for an empty list.
 */
fun nearestStationIndex(stations: List<TrainStation>, location: Location): Int {
    var best = -1
    var bestDistance = Float.MAX_VALUE
    stations.forEachIndexed { index, station ->
        val distance = Location("station").apply {
            latitude = station.lat
            longitude = station.lon
        }.distanceTo(location)
        if (distance < bestDistance) {
            bestDistance = distance
            best = index
        }
    }
    return best
}
