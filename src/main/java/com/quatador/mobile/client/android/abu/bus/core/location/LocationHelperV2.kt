/*
 * Base class for lifecycle-aware location providers, plus static helpers for permission, Play
 * services, GPS, distance text and a default position. Subclasses observe lifecycle events, fetch
 * locations in their own way, and report through notifyLocation or notifyError, which forward to a
 * weakly held listener. The last reported location lives in the companion object, so every
 * instance shares it, and needsUpdate checks it before a subclass asks for new fixes. Builder
 * picks the concrete provider and attaches it to a LifecycleOwner.
 */
package com.quatador.mobile.client.android.abu.bus.core.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.model.LatLng
import app.settings.AppEnvironment
import java.lang.ref.WeakReference

/**
 * 1. provide 3 fallback method while getting location
 * 2. use lifecycle to control life cycle
 * 3. provide lastLocation as cache
 * 4. allow pass listener for async callback
 */
abstract class LocationHelperV2(context: Context, listener: LocationCallback, private var forceUpdate: Boolean = false) : LifecycleObserver {

    companion object {
        /**
         * Creates a builder whose logger is tagged with the caller name.
         */
        fun newBuilder(context: Context, listener: LocationCallback, callerName: String): Builder {
            return Builder(context, LocationLogger(callerName, context), listener)
        }

        /**
         * Process-wide cache written by notifyLocation on any instance. It can hold null when a
         * provider reports a missing fix.
         */
        private var lastLocation: Location? = null
        val location: Location?
            get() = lastLocation

        @JvmStatic
        fun getDefaultLocation(): LatLng {
            return if (AppEnvironment.isTaiwan()) DefaultLocations.taiwan() else DefaultLocations.fallback()
        }

        /**
         * @return a short description of distance in KM.
         * ex. 0.6KM and 5M.
         */
        @JvmStatic
        fun formatDistance(distanceInMeter: Int): String {
            // A negative input gives "? " plus the unit. Values from 1 to 999 give whole metres,
            // such as 600 -> 600M. Anything else, including 0, is shown in kilometres with one
            // decimal, so 1500 -> 1.5km and 0 -> 0.0km. The Chinese unit strings replace M and km
            // when AppEnvironment.isChinese() is true.
            return when {
                distanceInMeter < 0 -> "? ${if (AppEnvironment.isChinese()) "公尺" else "M"}"
                1 <= distanceInMeter && distanceInMeter <= 999 ->
                    "$distanceInMeter${if (AppEnvironment.isChinese()) "公尺" else "M"}"
                else -> String.format("%.1f" + if (AppEnvironment.isChinese()) "公里" else "km", distanceInMeter.toDouble() / 1000)
            }
        }

        /**********************************************************************************************
         * UTILS
         **********************************************************************************************/
        @JvmStatic
        fun hasLocationPermission(context: Context): Boolean {
            val coarsePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
            val finePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            // Either coarse or fine permission is enough to count as granted.
            return coarsePermission == PackageManager.PERMISSION_GRANTED || finePermission == PackageManager.PERMISSION_GRANTED
        }

        fun isGpsEnabled(context: Context): Boolean {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            // False when the system returns no LocationManager.
            return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }

        @JvmStatic
        fun isPlayServicesAvailable(context: Context): Boolean {
            return try {
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
            } catch (ignored: Exception) {
                // Any exception from the availability check counts as unavailable, which sends
                // Builder to the LocationManager provider.
                false
            }
        }

        @JvmStatic
        fun isInTaiwan(longitude: Double, latitude: Double): Boolean {
            // Inclusive bounding-box check that takes longitude first; for example, longitude
            // 121.5 and latitude 25.0 return true.
            return longitude >= 119.0 && longitude <= 123.0 && latitude >= 21.0 && latitude <= 27.0
        }
    }

    private val listenerRef: WeakReference<LocationCallback>
    protected val appContext: Context = context.applicationContext

    init {
        // The listener is held weakly, so callbacks stop silently once the caller drops its own
        // reference.
        listenerRef = WeakReference(listener)
    }

    /**
     * Only cancels ongoing updates; subclasses request again on the next ON_RESUME.
     */
    fun refresh() {
        // cancel ongoing
        stopUpdates()
    }

    abstract fun stopUpdates()

    protected fun notifyError(e: Exception) {
        listenerRef.get()?.onLocationError(e)
    }

    protected fun notifyNoLocation() {
        notifyError(LocationUnavailableException())
    }

    val currentLocation: Location?
        get() = lastLocation

    protected fun notifyLocation(location: Location?) {
        lastLocation = location
        listenerRef.get()?.onLocationUpdated(lastLocation)
    }

    protected fun needsUpdate(): Boolean {
        // With forceUpdate false, a cached fix from any instance is enough to suppress a new
        // request.
        return currentLocation == null || forceUpdate
    }

    class Builder internal constructor(private val context: Context,
                                       private val fusedLocationLogger: LocationLogger,
                                       private val listener: LocationCallback) {
        private var owner: LifecycleOwner? = null
        /**
         * Private and never reassigned, so every helper from build() has forceUpdate set to true.
         */
        private var forceUpdate = true
        private var balanced = false

        fun setBalanced(balanced: Boolean): Builder {
            this.balanced = balanced
            return this
        }

        fun setLifecycleOwner(owner: LifecycleOwner): Builder {
            this.owner = owner
            return this
        }

        fun build(): LocationHelperV2 {
            val locationHelperV2: LocationHelperV2
            // Permission is checked first, then Play services. Both give the fused provider,
            // permission alone gives the LocationManager provider, and no permission gives the
            // empty provider. The balanced flag becomes allProviders for the LocationManager
            // provider, which lets it use GPS.
            locationHelperV2 = if (hasLocationPermission(context)) {
                if (isPlayServicesAvailable(context)) {
                    FusedLocationProvider(context, fusedLocationLogger, listener, balanced)
                } else {
                    LocationManagerLocationProvider(context, listener, balanced)
                }
            } else {
                EmptyLocationProvider(context, listener)
            }
            locationHelperV2.forceUpdate = forceUpdate
            // Without setLifecycleOwner the helper receives no lifecycle events, so no subclass
            // starts fetching on its own.
            owner?.lifecycle?.addObserver(locationHelperV2)
            return locationHelperV2
        }
    }
}
