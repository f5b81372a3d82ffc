/*
 * Supplies fixed fetch settings: a 30-station cap and a URL taken from BusUrls.stopsXmlFileName.
 */
package app.bike

import app.bus.api.BusUrls

class BikeConfigRepository {
    fun getMaxStationCount(): Int = 30
    fun getApiUrl(): String = BusUrls.stopsXmlFileName
}
