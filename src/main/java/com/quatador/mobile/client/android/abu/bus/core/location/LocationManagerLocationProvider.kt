/*
 * Location provider that uses the platform LocationManager when Play services are unavailable. On
 * resume it registers a listener on every enabled provider, leaving GPS out unless allProviders is
 * true, and immediately reports the best last known location. Live fixes then arrive through the
 * listener. Pause or stopUpdates unregisters it.
 */
package com.quatador.mobile.client.android.abu.bus.core.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent

internal class LocationManagerLocationProvider(context: Context, listener: LocationCallback, private val allProviders: Boolean) : LocationHelperV2(context, listener) {

    private val locationManager: LocationManager?
    private var lastLocation2: Location? = null

    init {
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    }

    // Define a listener that responds to location updates
    private val locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // Called when a new location is found.
            notifyLocation(location)
            // Every fix is reported first; a fix judged better than lastLocation2 then replaces it
            // and is reported again.
            if (LocationUtils.isBetterLocation(location, lastLocation2)) {
                lastLocation2 = location;
                notifyLocation(lastLocation2)
            }
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    override fun stopUpdates() {
        locationManager?.removeUpdates(locationListener)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        locationManager?.removeUpdates(locationListener)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    @SuppressLint("MissingPermission")
    fun onResume() {
        val context = appContext
        if (hasLocationPermission(context)) {
            if (needsUpdate()) {
                if (locationManager != null) {
                    // Register the LocationManager to receive location updates; GPS only when all providers are allowed
                    val providers = locationManager.getProviders(true)
                    providers?.let {
                        for (provider in it) {
                            if (provider != LocationManager.GPS_PROVIDER || allProviders) {
                                // minimum time 1000 ms, minimum distance 50 m
                                locationManager.requestLocationUpdates(provider, 1000, 50f, locationListener)
                            }
                        }
                    }

                    // Seeds the listener at once with the best last known fix from LocationUtils,
                    // without waiting for a live update.
                    lastLocation2 = LocationUtils.getBestLastKnownLocation(locationManager)
                    notifyLocation(lastLocation2)
                }
            } else {
                // Reached when permission is granted but no update is needed; the listener then
                // gets LocationUnavailableException rather than the cached fix. Without permission
                // nothing is reported at all.
                notifyNoLocation()
            }
        }
    }
}
