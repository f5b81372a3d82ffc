package com.quatador.mobile.client.android.abu.bus.core.location

import android.annotation.SuppressLint
import android.location.Location
import android.location.LocationManager

object LocationUtils {
    private const val TWO_MINUTES = 120_000L

    /**
     * A fix more than two minutes newer wins and one more than two minutes older loses; otherwise
     * the more accurate wins, or a newer one not much less accurate from the same provider.
     */
    fun isBetterLocation(location: Location?, currentBest: Location?): Boolean {
        if (currentBest == null) return true
        if (location == null) return false
        val timeDelta = location.time - currentBest.time
        if (timeDelta > TWO_MINUTES) return true
        if (timeDelta < -TWO_MINUTES) return false
        val accuracyDelta = (location.accuracy - currentBest.accuracy).toInt()
        return when {
            accuracyDelta < 0 -> true
            timeDelta > 0 && accuracyDelta == 0 -> true
            else -> timeDelta > 0 && accuracyDelta <= 200 && location.provider == currentBest.provider
        }
    }

    @SuppressLint("MissingPermission")
    fun getBestLastKnownLocation(locationManager: LocationManager): Location? =
        locationManager.allProviders.fold<String, Location?>(null) { best, provider ->
            locationManager.getLastKnownLocation(provider)?.takeIf { isBetterLocation(it, best) } ?: best
        }
}
