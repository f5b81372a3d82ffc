/*
 * Any source of location results, invoked to obtain their flow.
 */
package app.location

import kotlinx.coroutines.flow.Flow

interface LocationFinder {
    operator fun invoke(): Flow<LocationResult2>
}
