/*
 * Fetches nearby locations for a coordinate by building a query URL, signed with a key computed
 * from the latitude and longitude, then letting a handler download and parse the gzip response.
 * The request repeats until an attempt yields a list, with each attempt wrapped in a logger
 * request and response pair.
 */
package com.quatador.mobile.client.android.abu.bus.place

import app.bus.api.BusUrls
import apilog.ApiLogger
import com.google.android.gms.maps.model.LatLng
import app.model.TheLocation
import app.settings.AppSignature
import app.util3.fetchGZip
import app.data.xml.LocationRouteHandler
import kotlinx.coroutines.delay

class NearbyPlaceFetcher {

    /**
     * Returns only after an attempt succeeds. A failing attempt logs its exception message and
     * waits one second, while a successful one logs an empty message.
     */
    suspend fun fetchNearbyPlaces(location: LatLng?, logger: ApiLogger): List<TheLocation> {
        var locations: List<TheLocation>? = null
        // Retries until the nearby list has been loaded
        while (locations == null) {
            var msg: String? = null
            try {
                logger.logRequest()

                val queryUrl = BusUrls.getNearbyUrl(
                    AppSignature.computeKey(
                        location!!.latitude,
                        location.longitude
                    ), location.latitude, location.longitude
                )
                val handler = LocationRouteHandler()
                handler.fetchGZip(queryUrl)
                locations = handler.getLocations()

            } catch (e: Exception) {
                msg = e.message
                try {
                    // Waits one second before the next attempt; cancelling the caller ends the retries here.
                    delay(1000)
                } catch (e2: InterruptedException) {
                }
            }
            logger.logResponse(msg ?: "")
        }
        // The loop exits only once locations is set, so this assertion holds on return.
        return locations!!
    }
}
