/*
 * Reads station elements and indexes each one in two hash maps, one keyed by its id attribute and
 * one by its zh attribute. Both maps hold the same StopInfo instance, so a change made through one
 * map is visible through the other.
 */
package app.data.xml

import app.model.StopInfo
import app.util3.getAttributeOrDefault
import app.util3.getBooleanAttributeOrDefault
import app.util3.getDoubleAttributeOrDefault
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler
import java.util.HashMap

class StationMapHandler : DefaultHandler() {
    private val stationsById = HashMap<String, StopInfo>()
    private val stationsByName = HashMap<String, StopInfo>()

    /**
     * Both getters return the live maps, not copies.
     */
    fun getStationsById(): HashMap<String, StopInfo> = stationsById
    fun getStationsByName(): HashMap<String, StopInfo> = stationsByName

    override fun startElement(
        uri: String?,
        localName: String?,
        qName: String?,
        attributes: Attributes?
    ) {
        if (qName == "station") {
            // Each field is filled from its named attribute, and the numeric fields fall back to
            // 0.0.
            val station = StopInfo().apply {
                stopId = getAttributeOrDefault(attributes, "id", "")
                stopName = getAttributeOrDefault(attributes, "zh", "")
                routeName = getAttributeOrDefault(attributes, "en", "")
                latitude = getDoubleAttributeOrDefault(attributes, "lon", 0.0)
                longitude = getDoubleAttributeOrDefault(attributes, "lat", 0.0)
                encodedData = getAttributeOrDefault(attributes, "datas", "")
                active = getBooleanAttributeOrDefault(attributes, "disable-info-page", false)
            }
            // HashMap keys are unique, so when an id repeats, the later station replaces the
            // earlier one.
            stationsById[station.stopId] = station
            // Names are indexed separately, so a repeated name replaces only the name entry.
            stationsByName[station.stopName] = station
        }
    }
}
