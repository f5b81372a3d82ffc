/*
 * Wraps fused location updates in a cold flow: each collection registers a fresh callback,
 * forwards each update's last location, and unregisters it when collection ends. Updates come at
 * high or balanced priority, every 2000 ms, no closer than 1000 ms or 50 m apart.
 */
package app.location

import android.annotation.SuppressLint
import android.content.Context
import android.os.Looper
import app.settings.EmbraceReporter
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult as GmsLocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class FusedLocationProviderFinder(
    private val highAccuracy: Boolean = true,
    private val callerName: String,
    private val applicationContext: Context
) : LocationFinder {

    private val fusedClient = LocationServices.getFusedLocationProviderClient(applicationContext)
    private val locationRequest = LocationRequest.Builder(
        if (highAccuracy) {
            Priority.PRIORITY_HIGH_ACCURACY
        } else {
            Priority.PRIORITY_BALANCED_POWER_ACCURACY
        },
        2000L
    ).setMinUpdateIntervalMillis(1000L).setMinUpdateDistanceMeters(50F).build()

    private val logger = LocationApiLogger(callerName, applicationContext)

    /**
     * No permission check is made here, so callers must hold location permission before
     * collecting.
     */
    @SuppressLint("MissingPermission")
    override fun invoke(): Flow<LocationResult2> = callbackFlow {
        val callback = object : LocationCallback() {

            private var availability: Boolean? = null
            // Once availability is reported false this stays true, even after recovery; with
            // hasLogged it yields at most one warning per collection.
            private var isUnavailable = false
            private var hasLogged = false

            override fun onLocationResult(locationResult: GmsLocationResult) {
                // trySend never blocks the callback thread; a value that cannot be buffered or
                // arrives after close is dropped.
                trySend(locationResult.lastLocation.toState())
                if (isUnavailable && !hasLogged) {
                    hasLogged = true

                    val message = buildString {
                        append("LocationAvailability was false, but onLocationResult is called. ")
                        append("Current location availability: ")
                        append(availability)
                    }
                    EmbraceReporter.logWarning2(message)
                }
            }

            override fun onLocationAvailability(availability: LocationAvailability) {
                this.availability = availability.isLocationAvailable
                if (!availability.isLocationAvailable) {
                    isUnavailable = true
                }
            }
        }

        // Callbacks run on the collecting thread's looper when it has one, else on the main
        // thread.
        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        fusedClient.requestLocationUpdates(
            locationRequest,
            callback,
            looper
        ).addOnFailureListener {
            // A failed registration ends the flow with that exception.
            close(it)
        }.addOnCompleteListener {
            logger.logException(it.exception)
        }

        awaitClose {
            fusedClient.removeLocationUpdates(callback)
        }
    }
}
