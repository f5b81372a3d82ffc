package geo

import android.location.Location

/**
 * The position a rail screen centres on: the device's fix, a place the caller asked for, or the
 * default place until a fix arrives.
 */
sealed interface UserLocation : LocationResult {
    class Current(override val location: Location) : UserLocation, LocationResult.Success

    class Target(override val location: Location) : UserLocation, LocationResult.Success

    class Default(override val location: Location) : UserLocation, LocationResult.Loading
}
