package com.weltevio.bustracker.activities

import android.location.Location
import app.train.TrainStation

/**
 * Orders stations nearest first. The distances in metres are compared as floats, so only equal
 * distances compare equal.
 */
class DistanceComparator(private val location: Location) : Comparator<TrainStation> {

    override fun compare(lhs: TrainStation, rhs: TrainStation): Int {
        // The provider name is left empty because distanceTo uses only the coordinates.
        val locationLeft = Location("").apply {
            this.longitude = lhs.lon
            this.latitude = lhs.lat
        }
        val locationRight = Location("").apply {
            this.longitude = rhs.lon
            this.latitude = rhs.lat
        }
        return locationLeft.distanceTo(location).compareTo(locationRight.distanceTo(location))
    }
}
