/*
 * Location provider backed by the Play services fused client, which the builder chooses when both
 * permission and Play services are present. On resume, if an update is needed, it subscribes to
 * periodic updates. Once the subscription task completes, it asks for the last known location
 * after a short delay. Both paths feed notifyLocation, which updates the shared cache and the
 * listener. Pause unsubscribes from updates, and stopUpdates also cancels any pending
 * last-location fetch.
 */
package com.quatador.mobile.client.android.abu.bus.core.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Handler
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import java.util.concurrent.TimeUnit

internal class FusedLocationProvider(context: Context,
                                     private val logger: LocationLogger,
                                     listener: LocationCallback,
                                     private val balancedPower:Boolean)
    : LocationHelperV2(context, listener) {

    private val fusedClient = LocationServices.getFusedLocationProviderClient(context)
    private val locationCallback: com.quatador.mobile.client.android.abu.bus.core.location.LocationCallback
    private val handler: Handler
    private val locationRequest: LocationRequest

    init {
        // Priority is balanced power when balancedPower is true and low power otherwise. Updates
        // are nominally every 2000 ms and at most every 1000 ms, come only after 50 m of movement,
        // and may be batched for up to 10 s.
        locationRequest = LocationRequest()
            .apply {
                priority = if (balancedPower)
                    LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                else
                    LocationRequest.PRIORITY_LOW_POWER
                interval = 2000
                fastestInterval = 1000
                smallestDisplacement = 50f /* meters */
                // wait up to 10 seconds
                maxWaitTime = TimeUnit.SECONDS.toMillis(10)
            }
        handler = Handler()
        locationCallback = object : com.quatador.mobile.client.android.abu.bus.core.location.LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val lastLocation = result?.lastLocation
                handleLocation(lastLocation)
            }
        }
    }

    private fun handleLocation(location: Location?) {
        notifyLocation(location)
    }

    // after request update.. request lastLocation after interval
    @SuppressLint("MissingPermission")
    private fun fetchLastLocation() {
        // Clearing pending posts first means repeated calls within 50 ms collapse into a single
        // last-location request.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            logger.logRequest()
            fusedClient.lastLocation.addOnSuccessListener { location: Location? ->
                handleLocation(location)
            }.addOnFailureListener { e: Exception -> notifyError(e) }
                .addOnCompleteListener { task: Task<Location?> -> logger.logResult(if (task.isSuccessful) task.result else null) }
        }, 50)
    }

    override fun stopUpdates() {
        fusedClient.removeLocationUpdates(locationCallback)
        handler.removeCallbacksAndMessages(null)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        fusedClient.removeLocationUpdates(locationCallback)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    @SuppressLint("MissingPermission")
    fun onResume() {
        val context = appContext
        if (!hasLocationPermission(context)) {
            // Without permission the listener gets LocationUnavailableException and no updates are
            // requested.
            notifyNoLocation()
        } else if (needsUpdate()) {
            fusedClient.requestLocationUpdates(locationRequest, locationCallback, null)
                .addOnCompleteListener { task: Task<Void?> ->
                    logger.logUpdate(if (task.isSuccessful) task.result else null)
                    // Runs whether or not the subscription succeeded, so the last known fix is
                    // still fetched when updates could not start.
                    fetchLastLocation()
                }
            logger.logStart()
        }
    }

}
