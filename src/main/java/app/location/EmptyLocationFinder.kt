/*
 * Finder whose every collection emits the fixed result given at construction, then completes.
 */
package app.location

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class EmptyLocationFinder(
    private val result: LocationResult2
) : LocationFinder {

    override fun invoke(): Flow<LocationResult2> {
        return flow {
            emit(result)
        }
    }
}
