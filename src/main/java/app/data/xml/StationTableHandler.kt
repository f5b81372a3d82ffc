/*
 * Parses a railway station table in a single pass and collects providers, regions, train types and
 * stations. Each element is handled on its own at its start tag, so the elements can appear in any
 * order. After the document ends, `endDocument` resolves each region's "@"-separated station ID
 * string into TrainStation objects and adds them to that region's `stationList`. The `regions`,
 * `stations` and `types` properties return copied collections, but the region objects in them are
 * the same ones that `endDocument` changes.
 */
package app.data.xml

import android.graphics.Color
import app.train.TrainProvider
import app.train.TrainStation
import app.train.TrainType
import app.util3.getAttributeOrDefault
import app.util3.getDoubleAttributeOrDefault
import app.util3.getIntAttributeOrDefault
import transit.raw.RawTrainRegion
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

internal class StationTableHandler : DefaultHandler() {
    /**
     * Keyed by `providerId`; a repeated ID replaces the earlier provider.
     */
    private val providers = HashMap<String, TrainProvider>()
    private val typeMap = HashMap<String, TrainType>()
    private val regionList = mutableListOf<RawTrainRegion>()
    private val stationList = mutableListOf<TrainStation>()

    val regions: List<RawTrainRegion>
        get() = regionList.toList()

    val stations: List<TrainStation>
        get() = stationList.toList()

    val types: Map<String, TrainType>
        get() = typeMap.toMap()

    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        when (qName) {
            "provider" -> {
                val provider = TrainProvider(
                    providerId = getAttributeOrDefault(attributes, "providerId", ""),
                    name = getAttributeOrDefault(attributes, "name", "")
                )

                providers.put(provider.providerId, provider)
            }

            "region" -> {
                // `stations` is kept as the raw ID string here, because stations listed later in
                // the document may not exist yet.
                val region = RawTrainRegion(
                    regionId = getAttributeOrDefault(attributes, "regionId", ""),
                    name = getAttributeOrDefault(attributes, "name", ""),
                    stations = getAttributeOrDefault(attributes, "stations", "")
                )

                regionList.add(region)
            }

            "type" -> {
                val type = TrainType(
                    typeId = getAttributeOrDefault(attributes, "typeId", ""),
                    name = getAttributeOrDefault(attributes, "name", ""),
                    color = Color.parseColor(getAttributeOrDefault(attributes, "color", ""))
                )

                // A repeated `typeId` replaces the earlier type.
                typeMap.put(type.typeId, type)
            }

            "station" -> {
                val station = TrainStation(
                    stationId = getAttributeOrDefault(attributes, "stationId", ""),
                    name = getAttributeOrDefault(attributes, "name", ""),
                    level = getIntAttributeOrDefault(attributes, "level", 0),
                    lon = getDoubleAttributeOrDefault(attributes, "longitude", 0.0),
                    lat = getDoubleAttributeOrDefault(attributes, "latitude", 0.0),
                    dir0 = getAttributeOrDefault(attributes, "dir0", ""),
                    dir1 = getAttributeOrDefault(attributes, "dir1", "")
                )

                stationList.add(station)
            }
        }
    }

    /**
     * For each ID, `stations` copies the list and searches it in a straight line, so the work
     * grows with regions × IDs × stations. For example, "A@B" with only station A defined adds
     * just A. An unknown ID is skipped, and if station IDs repeat, the first match wins.
     */
    override fun endDocument() {
        // Now update region stations
        regions.forEach { region ->
            region.stations.split("@").toTypedArray().forEach { id ->
                stations.find { station ->
                    station.stationId == id
                }?.let { station ->
                    region.stationList.add(station)
                }
            }
        }
    }
}
