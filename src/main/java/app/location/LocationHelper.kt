/*
 * Holds the app-wide last known location and the helpers around it: permission and provider
 * checks, region fallbacks, distance text, and a one-shot fetch. startLocationUpdate wraps a
 * source from LocationSourceFactory and stores every result's location in lastLocation;
 * getLocationWithTimeOut debounces that flow and returns its first value; getLastLocationOrDefault
 * reads lastLocation, falling back to the region default.
 */
package app.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.logging.AppLogger
import app.report.ErrorReporter
import app.settings.AppEnvironment
import app.settings.Region2
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

object LocationHelper {

    /**
     * Each coordinate is built on first access and reused after.
     */
    val taoyuanStation: LatLng by lazy {
        LatLng(25.155597, 121.458851)
    }

    val taichungStation by lazy {
        LatLng(24.161990, 120.649030)
    }

    val taipeiDistrict: LatLng by lazy {
        LatLng(24.984328, 121.527247)
    }

    val taichungCityHall: LatLng by lazy {
        LatLng(24.1372145, 120.6848355)
    }

    val taipeiCityHall: LatLng by lazy {
        LatLng(25.0477505, 121.5170599)
    }

    val taipeiStation: LatLng by lazy {
        LatLng(25.041135, 121.565685)
    }

    val kaohsiungStation by lazy {
        LatLng(22.594886, 120.305004)
    }

    val kaohsiungCityHall by lazy {
        LatLng(22.63966255, 120.3027023)
    }

    /**
     * Written by startLocationUpdate for every emitted result, including ones debounce later
     * drops; null until the first one.
     */
    @JvmStatic
    var lastLocation: Location? = null

    @JvmStatic
    fun hasCoarseLocationPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun hasFineLocationPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun isInTaiwan(lng: Double, lat: Double): Boolean {
        if (lng in 119.0..123.0 && lat in 21.0..27.0) {
            return true
        }
        return false
    }

    @JvmStatic
    fun isFusedProviderEnabled(context: Context): Boolean {
        // FUSED_PROVIDER exists only from Android 12 (API 31), so older devices report false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val locationManager = context.getLocationManager()
            locationManager?.isProviderEnabled(LocationManager.FUSED_PROVIDER) == true
        } else {
            false
        }
    }

    @JvmStatic
    fun isGpsProviderEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        return locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true
    }

    @JvmStatic
    fun isPlayServicesAvailable(context: Context): Boolean {
        return try {
            val instance = GoogleApiAvailability.getInstance()
            // Only SUCCESS counts; any other status or a thrown exception gives false.
            instance.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        } catch (e: Exception) {
            false
        }
    }

    @JvmStatic
    fun isLocationAvailable(context: Context): Boolean {
        // True if any of the four providers is enabled, checked in this order and stopping at the
        // first.
        return (
                isGpsProviderEnabled(context) ||
                        isNetworkProviderEnabled(context) ||
                        isPassiveProviderEnabled(context) ||
                        isFusedProviderEnabled(context)
                )
    }

    @JvmStatic
    fun isNetworkProviderEnabled(context: Context): Boolean {
        val locationManager = context.getLocationManager()
        return locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true
    }

    @JvmStatic
    fun isPassiveProviderEnabled(context: Context): Boolean {
        val locationManager = context.getLocationManager()
        return locationManager?.isProviderEnabled(LocationManager.PASSIVE_PROVIDER) == true
    }

    /**
     * Null when the service is missing, which makes each provider check false.
     */
    private fun Context.getLocationManager() =
        getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    @JvmStatic
    fun getLastLocationOrDefault(): Location {
        return lastLocation ?: defaultLocation()
    }

    @JvmStatic
    fun defaultLocation(): Location {
        // A new Location each call, so callers may modify it without affecting later calls.
        val location = Location("default_location")
        // Taichung region uses Taichung City Hall; every other region uses Taipei City Hall.
        val latLngToUse =
            if (AppEnvironment.region == Region2.Taichung) taichungCityHall else taipeiCityHall
        location.setLatLng(latLngToUse)
        return location
    }

    @JvmStatic
    fun hasLocationPermission(context: Context): Boolean {
        // Either permission alone is enough.
        return hasCoarseLocationPermission(context) || hasFineLocationPermission(context)
    }

    @JvmStatic
    fun formatDistance(meters: Int, isChinese: Boolean = AppEnvironment.isChinese()): String {
        // Worked cases: -5 gives "? m", 999 gives "999m", and both 0 and 1500 fall through to
        // kilometres, giving "0.0km" and "1.5km".
        return if (meters < 0) {
            if (isChinese) "? 公尺" else "? m"
        } else if (meters in 1..999) {
            if (isChinese) "${meters}公尺" else "${meters}m"
        } else {
            String.format(
                "%.1f" + if (isChinese) "公里" else "km",
                meters.toDouble() / 1000
            )
        }
    }

    /**
     * So this returns the first result the source emits, without waiting.
     */
    suspend fun getLocation(
        highAccuracy: Boolean,
        callerName: String,
        context: Context
    ): LocationResult2 {
        // A zero timeout disables the debounce
        return getLocationWithTimeOut(
            highAccuracy = highAccuracy,
            callerName = callerName,
            timeOut = Duration.ZERO,
            context = context
        )
    }

    /**
     * Example with 5 s: updates at 0, 2 and 4 s then silence return the 4 s value at 9 s. If the
     * source completes, its last value passes at once; if it completes empty, first() throws
     * NoSuchElementException. If it never emits, this suspends until cancelled.
     */
    suspend fun getLocationWithTimeOut(
        highAccuracy: Boolean,
        callerName: String,
        timeOut: Duration = 5.seconds,
        context: Context
    ): LocationResult2 {
        // Only a value followed by no newer one within timeOut passes. first() then cancels
        // collection, which stops the updates. A failing source yields NoLocation.
        return startLocationUpdate(
            highAccuracy = highAccuracy,
            callerName = callerName,
            applicationContext = context
        ).debounce(timeOut).catch {
            AppLogger.errorWithCause("LocationHelper", "startLocationUpdate caught", it)
            ErrorReporter.reportDelayed(it, 0L)
            // NoLocation carries the failure only if it is an Exception; other throwables give
            // null.
            emit(LocationResult2.NoLocation(it as? Exception))
        }.first()
    }

    fun startLocationUpdate(
        highAccuracy: Boolean,
        callerName: String,
        applicationContext: Context
    ): Flow<LocationResult2> {
        return LocationSourceFactory.create(
            highAccuracy,
            callerName,
            applicationContext
        ).map {
            // Runs for each value while the flow is collected, before any debounce, so
            // lastLocation follows every update.
            lastLocation = it.getLocation()
            it
        }
    }
}
