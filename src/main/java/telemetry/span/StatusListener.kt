package telemetry.span

import telemetry.cache.CacheReader

/**
 * Receives [CacheReader] status updates.
 */
interface StatusListener {
    /**
     * Called for each status change, with the new status value.
     */
    fun onStatus(status: CacheReader)
}
