/*
 * Gathers the dashboard's data calls in one place: breaking news from the news API, region block
 * info from RegionBlocker and a preference upload through BusPreferenceClient. Both dependencies
 * have default instances and can also be passed in.
 */
package app.dashboard

import android.content.Context
import bus.news.BreakingNewsApi
import bus.news.BusNewsApiHolder
import app.bus.api.BusPreferenceClient
import com.quatador.mobile.client.android.abu.bus.core.region.RegionBlocker
import com.quatador.mobile.client.android.abu.bus.model.IntegratedBreakingNewsStream

/**
 * Repository for the dashboard's breaking news, region block info and preference data.
 */
class DashboardRepository(
    private val regionBlocker: RegionBlocker = RegionBlocker(),
    private val ncp: BreakingNewsApi = BusNewsApiHolder.getService()
) {

    suspend fun fetchIntegratedBreakingNews(
        lid: String,
        region: String,
        offset: Int,
        count: Int,
    ): IntegratedBreakingNewsStream? {
        // The non-null assertion throws if the API call returns null. A failed result instead
        // becomes null through getOrNull.
        return ncp.fetchIntegratedStream(lid, region, offset, count)!!.getOrNull()
    }

    suspend fun checkRegionBlocked(): RegionBlocker.BlockInfo? = regionBlocker.getBlockInfo()

    suspend fun fetchUserRegion(context: Context): BusPreferenceClient.UploadResult {
        return BusPreferenceClient.uploadLocalPreference(context.applicationContext)
    }
}
