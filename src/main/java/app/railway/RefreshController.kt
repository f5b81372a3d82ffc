/*
 * Decides when location-dependent data should be refreshed and which location to use. Each refresh
 * records the time in refreshTime, stores the fetched location and calls onRefresh. refreshIfNeed
 * refreshes on the first call, after more than ten minutes, or when the device has moved over 1000
 * metres. A fixed location skips lookups entirely.
 */
package app.railway

import android.location.Location
import app.location.LocationHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class RefreshController(
  private val fixedLocation: Location?,
  private val getCurrentLocation: suspend () -> Location?,
  private val onRefresh: () -> Unit,
  private val currentTimeMillis: () -> Long = System::currentTimeMillis
) {

  companion object {
    const val DEFAULT_SIZE = 8
  }

  private var lastLocation: Location? = null
  /**
   * Zero means no refresh has happened yet, and refreshIfNeed treats it as the first call.
   */
  private val mutableRefreshTime = MutableStateFlow(0L)
  val refreshTime: StateFlow<Long> = mutableRefreshTime.asStateFlow()

  // Fixed location first, then the last fetched one, then the default
  val location: Location
    get() = fixedLocation ?: lastLocation ?: LocationHelper.defaultLocation()

  private fun applyLocation(
    timeMillis: Long = currentTimeMillis(),
    location: Location?
  ) {
    mutableRefreshTime.value = timeMillis
    this.lastLocation = location
    onRefresh()
  }

  // No lookup is needed while a fixed location is set
  private suspend fun requestLocation(): Location? {
    if (fixedLocation != null) {
      return null
    }
    return getCurrentLocation()
  }

  suspend fun refreshData() {
    applyLocation(location = requestLocation())
  }

  suspend fun refreshIfNeed(): Boolean {
    val lastRefreshTime = refreshTime.value
    if (lastRefreshTime == 0L) {
      applyLocation(location = requestLocation())
      return true
    }
    val now = currentTimeMillis()
    val expiredTime = now - lastRefreshTime
    // The limit is 600000 ms. With the last refresh at 1000 and now at 601001, the gap is 600001,
    // so a refresh happens.
    if (expiredTime > 10 * 60 * 1000) {
      applyLocation(now, requestLocation())
      return true
    }
    if (fixedLocation != null) {
      return false
    }
    val previousLocation = lastLocation
    val currentLocation = getCurrentLocation()
    // A null previous or current location never triggers a refresh here, so a failed lookup keeps
    // the old location.
    if (previousLocation != null && currentLocation != null &&
      currentLocation.distanceTo(previousLocation) > 1000f
    ) {
      applyLocation(location = currentLocation)
      return true
    }
    return false
  }
}
