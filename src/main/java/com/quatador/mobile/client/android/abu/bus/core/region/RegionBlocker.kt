/*
 * Decides whether the user's region is blocked and which info URL goes with it. getBlockInfo asks
 * RegionService for a fresh region and stores any non-null result in RegionCache, stamped with the
 * given time. When the fetch gives null, it falls back to the cached copy, and the chosen region
 * becomes a BlockInfo or null.
 */
package com.quatador.mobile.client.android.abu.bus.core.region

import com.quatador.mobile.client.android.abu.bus.model.Region
import com.quatador.mobile.client.android.abu.bus.model.getBlockInfo
import com.quatador.mobile.client.android.abu.bus.model.blockInfoUrl

class RegionBlocker(
    private val regionService: RegionService = RegionService(),
    private val regionCache: RegionCache = RegionCache(),
) {

    suspend fun getBlockInfo(currentTime: Long = System.currentTimeMillis()): BlockInfo? {
        val freshRegion = regionService.fetchRegionInfo()

        if (freshRegion != null) {
            regionCache.saveRegion(freshRegion, currentTime)
        }

        val effectiveRegion = freshRegion ?: regionCache.getCachedRegion(currentTime)
        return effectiveRegion.toBlockInfo()
    }
    data class BlockInfo(val infoUrl: String?)
}

// --- Extension Function for Business Logic ---
private fun Region?.toBlockInfo(): RegionBlocker.BlockInfo? {
    // A BlockInfo comes back for any block flag other than false. A null region, from a failed
    // fetch together with an expired or unreadable cache, yields null.
    return if (this != null && this.getBlockInfo() != false) {
        RegionBlocker.BlockInfo(infoUrl = this.blockInfoUrl())
    } else {
        null
    }
}
