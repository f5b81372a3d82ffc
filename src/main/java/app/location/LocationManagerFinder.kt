package app.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.text.format.DateUtils
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Location source built on the platform LocationManager. When gpsAllowed is false, the GPS
 * provider is skipped and the other enabled providers are still registered.
 */
class LocationManagerFinder(private val gpsAllowed: Boolean, private val applicationContext: Context) : LocationFinder {
    /**
     * Null when the system service is missing or has another type. The flow then registers nothing
     * and emits nothing until it is closed.
     */
    private val locationManager: LocationManager? =
        applicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    private var lastLocation: Location? = null

    /**
     * Picks the best cached fix across all providers using isBetterThan. If no provider has one, a
     * fixed NETWORK_PROVIDER location is returned, so callers always get a value.
     */
    @SuppressLint("MissingPermission")
    private fun getBestLastKnownLocation(locationManager: LocationManager): Location =
        locationManager.allProviders.fold<String, Location?>(
            null
        ) { bestLocation, provider: String ->
            locationManager.getLastKnownLocation(provider)?.takeIf { isBetterThan(it, bestLocation) } ?: bestLocation
        } ?: Location(LocationManager.NETWORK_PROVIDER).apply {
            longitude = -10.0
            latitude = -10.0
        }

    /**
     * A null current fix always loses, so the first fix is taken. Fixes more than two minutes
     * apart are decided by time alone.
     */
    private fun isBetterThan(newLocation: Location?, currentBestLocation: Location?): Boolean {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true
        }

        if (newLocation == null) {
            return false
        }

        // Check whether the new location fix is newer or older
        val timeDelta: Long = newLocation.time - currentBestLocation.time
        val isSignificantlyNewer: Boolean = timeDelta > TWO_MINUTES
        val isSignificantlyOlder: Boolean = timeDelta < -TWO_MINUTES
        val isNewer: Boolean = timeDelta > 0

        // If it's been more than two minutes since the current location, use the new location
        if (isSignificantlyNewer) {
            return true
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false
        }

        // Check whether the new location fix is more or less accurate
        val accuracyDelta: Int = (newLocation.accuracy - currentBestLocation.accuracy).toInt()
        // Accuracy is a radius in metres, so a larger value is worse. The difference is truncated:
        // 250.7 - 30 gives 220, which is more than 200 and so counts as significantly less
        // accurate.
        val isLessAccurate: Boolean = accuracyDelta > 0
        val isMoreAccurate: Boolean = accuracyDelta < 0
        val isSignificantlyLessAccurate: Boolean = accuracyDelta > 200

        // Check if the old and new location are from the same provider
        val isFromSameProvider = isSameProvider(
            newLocation.provider,
            currentBestLocation.provider
        )

        // Determine location quality using a combination of timeliness and accuracy
        return if (isMoreAccurate) {
            true
        } else if (isNewer && !isLessAccurate) {
            true
        } else isNewer && !isSignificantlyLessAccurate && isFromSameProvider
    }

    // Checks whether two providers are the same
    private fun isSameProvider(provider1: String?, provider2: String?): Boolean = if (provider1 == null) {
        provider2 == null
    } else provider1 == provider2

    @SuppressLint("MissingPermission")
    override operator fun invoke(): Flow<LocationResult2> = callbackFlow {
        val locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                if (isBetterThan(location, lastLocation)) {
                    lastLocation = location
                    trySend(lastLocation.toState())
                }
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        locationManager?.let { manager ->
            // Register the listener with the location manager to receive location updates
            manager.getProviders(true).forEach { provider ->
                if (provider == LocationManager.GPS_PROVIDER && !gpsAllowed) {
                    return@forEach
                }
                // Asks for updates no more often than every 1000 ms and only after 50 m of
                // movement.
                manager.requestLocationUpdates(
                    provider,
                    (1 * DateUtils.SECOND_IN_MILLIS).toLong(),
                    50f,
                    locationListener
                )
            }
            // Seeds lastLocation so that later fixes must beat the cached one to replace it.
            lastLocation = getBestLastKnownLocation(manager)
            send(lastLocation.toState())
        }
        // Unregisters the listener when the collector cancels or closes the flow.
        awaitClose {
            locationManager?.removeUpdates(locationListener)
        }
    }

    private companion object {
        /**
         * In milliseconds, compared against differences of Location.time.
         */
        private const val TWO_MINUTES = 120_000L
    }
}
