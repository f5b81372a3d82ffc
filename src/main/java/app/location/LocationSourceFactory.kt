package app.location

import android.content.Context
import app.location.LocationHelper.hasLocationPermission
import app.location.LocationHelper.isLocationAvailable
import app.location.LocationHelper.isPlayServicesAvailable

object LocationSourceFactory {
    /**
     * Checks run in order, so permission is tested before availability. The chosen finder is
     * invoked at once, so this returns its Flow rather than the finder.
     */
    fun create(gpsAllowed: Boolean, callerName: String, applicationContext: Context) =
        when {
            // The two results are named the other way round: the nearby screen turns
            // ServicesDisabled into its location permission error.
            !hasLocationPermission(applicationContext) -> EmptyLocationFinder(LocationResult2.ServicesDisabled)
            !isLocationAvailable(applicationContext) -> EmptyLocationFinder(LocationResult2.PermissionDenied)
            isPlayServicesAvailable(applicationContext) -> FusedLocationProviderFinder(
                gpsAllowed,
                callerName,
                applicationContext
            )

            else -> LocationManagerFinder(gpsAllowed, applicationContext)
        }()
}
