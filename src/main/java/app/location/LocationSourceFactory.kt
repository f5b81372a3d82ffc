package app.location

import android.content.Context

object LocationSourceFactory {
    /**
     * Checks run in order, so permission is tested before availability. The chosen finder is
     * invoked at once, so this returns its Flow rather than the finder.
     */
    fun create(gpsAllowed: Boolean, callerName: String, applicationContext: Context) =
        when {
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
