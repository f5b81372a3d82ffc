package app.location

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import app.coroutines.AppDispatchers
import kotlinx.coroutines.withContext
import java.util.regex.Pattern

/**
 * A null location maps to NoLocation with no error message.
 */
fun Location?.toState(): LocationResult2 {
    return if (this != null) {
        LocationResult2.ValidLocation(this)
    } else {
        LocationResult2.NoLocation(exception = null)
    }
}

suspend fun getGeocodedAddress(context: Context, lng: Double, lat: Double): String? {
    return withContext(AppDispatchers.io) {
        val geocoder = Geocoder(context)
        // A Geocoder exception or a null result means no address, so the function returns null.
        val address: List<Address> = try {
            geocoder.getFromLocation(lat, lng, 1) ?: listOf()
        } catch (e: Exception) {
            listOf()
        }
        address.firstOrNull()?.getAddressLine(0)?.let { addr ->
            val pattern = Pattern.compile("\\d+[台|臺]灣(.+?)")
            val matcher = pattern.matcher(addr)
            if (matcher.matches()) matcher.group(1) else addr
        }
    }
}
