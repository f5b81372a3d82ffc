/*
 * Models the outcome of a location lookup as sealed cases, where only ValidLocation carries a
 * Location and getLocation returns it.
 */
package app.location

import android.location.Location

sealed class LocationResult2 {
    data class ValidLocation(private val location: Location) : LocationResult2() {
        fun getLocation2() = location
    }

    object PermissionDenied : LocationResult2()

    object ServicesDisabled : LocationResult2()

    data class NoLocation(private val exception: Exception?) : LocationResult2()
    /**
     * The when covers every sealed subclass without an else branch, so a new subclass fails
     * compilation until it is handled here.
     */
    fun getLocation() = when (this) {
        is LocationResult2.ValidLocation -> this.getLocation2()
        is LocationResult2.PermissionDenied -> null
        is LocationResult2.ServicesDisabled -> null
        is LocationResult2.NoLocation -> null
    }
}
