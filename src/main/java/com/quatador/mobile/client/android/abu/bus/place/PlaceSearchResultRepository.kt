/*
 * Gathers place search results from three sources: a local POI history cache, stop search in the
 * bus database, and a remote gossip service queried by keyword, limit and location. The history
 * can also be saved to and cleared.
 */
package com.quatador.mobile.client.android.abu.bus.place

import context.ApplicationContextRegistry
import com.google.android.gms.maps.model.LatLng
import com.quatador.mobile.client.android.abu.bus.model.POIData
import app.bus.BusDatabase
import app.model.Stop
import app.network.retrofit.GossipService
import app.network.retrofit.GossipServiceProvider

class PlaceSearchResultRepository(
    private val gossipService: GossipService = GossipServiceProvider.getGossipService(),
    private val localHistory: PoiHistoryCache = PoiHistoryCache()
) {

    fun clearHistory() {
        localHistory.clear()
    }

    fun searchLocalHistory(query: String): List<POIData> {
        return localHistory.search(query)
    }

    fun searchLocalDatabase(keyword: String): List<Stop> {
        // The database is opened on each call and closed by use, even when the search throws.
        return BusDatabase.openBusDatabase(ApplicationContextRegistry.applicationContext).use { db ->
            BusDatabase.searchStops(db, keyword)
        }
    }

    suspend fun searchRemoteGossipData(
        keyword: String,
        limit: Int,
        location: LatLng
    ): List<POIData> {
        // The limit is sent as text and the location as "lat,lon". A null response throws, while a
        // failed result or a missing result list gives an empty list.
        return gossipService.fetchGossip(
            keyword,
            "$limit",
            "${location.latitude},${location.longitude}"
        )!!.getOrNull()?.toPOIResult()?.result.orEmpty()
    }

    fun saveToHistory(poiData: POIData) {
        localHistory.save(poiData)
    }
}
