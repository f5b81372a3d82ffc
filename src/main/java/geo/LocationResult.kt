package geo

import android.location.Location

/**
 * Where a screen stands while it waits for a position: a found fix ([Success]), a place to show in
 * the meantime ([Loading]) or a lookup that gave up ([Failure]); the last two may carry a fallback.
 */
sealed interface LocationResult {
    val location: Location?

    sealed interface Success : LocationResult {
        override val location: Location
    }

    sealed interface Loading : LocationResult

    sealed interface Failure : LocationResult
}
