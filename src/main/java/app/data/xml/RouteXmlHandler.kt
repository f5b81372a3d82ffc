/*
 * Parses a nested destination tree in the order des, then dep, then option, then stop. Each start
 * tag creates its object and records it as the current one of its kind. The object is attached to
 * the current parent, and later children attach to it in turn. Nothing is reset at end tags, so a
 * child always attaches to the most recently started parent. A stop fills the current option's
 * position and uses the current dep's coordinates.
 */
package app.data.xml

import app.model.Region2
import app.model.Stop
import app.model.Zone
import app.model.ZoneEntry
import app.util3.getAttributeOrDefault
import app.util3.getDoubleAttribute
import app.util3.getIntAttributeOrDefault
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

class RouteXmlHandler : DefaultHandler() {
    private val destinations = mutableListOf<Region2>()
    private var currentOption: ZoneEntry? = null
    private var currentDest: Region2? = null
    private var currentDep: Zone? = null

    /**
     * Returns the live list, so it keeps changing if parsing continues.
     */
    fun getDestinations(): List<Region2> = destinations

    override fun startElement(
        uri: String?, localName: String?, qName: String?, attributes: Attributes?
    ) {
        super.startElement(uri, localName, qName, attributes)
        when (qName) {
            "des" -> {
                val dest = Region2()
                dest.name = getAttributeOrDefault(attributes, "name", "")
                dest.longitude = getDoubleAttribute(attributes, "lon")
                dest.latitude = getDoubleAttribute(attributes, "lat")
                dest.zones = mutableListOf()
                currentDest = dest
                destinations.add(dest)
            }

            "dep" -> {
                val dep = Zone()
                dep.name = getAttributeOrDefault(attributes, "name", "")
                dep.longitude = getDoubleAttribute(attributes, "lon")
                dep.latitude = getDoubleAttribute(attributes, "lat")
                dep.entries = mutableListOf()
                currentDep = dep
                // Because of the safe calls, a dep that appears before any des becomes current but
                // is stored in no destination.
                currentDest?.zones?.add(dep)
            }

            "option" -> {
                val option = ZoneEntry()
                // The span attribute becomes the entry index, with -1 when it is absent.
                option.index = getIntAttributeOrDefault(attributes, "span", -1)
                currentOption = option
                currentDep?.entries?.add(option)
            }

            "stop" -> {
                // A stop is ignored unless a dep and an option have both been seen.
                val dep = currentDep ?: return
                val option = currentOption ?: return
                // Each stop overwrites the position of the latest option, so only the last stop
                // inside an option is kept.
                option.position = Stop(
                    provider = getAttributeOrDefault(attributes, "provider", ""),
                    routeKey = getIntAttributeOrDefault(attributes, "routeKey", -1),
                    routeName = getAttributeOrDefault(attributes, "routeName", ""),
                    pathId = getIntAttributeOrDefault(attributes, "pathId", -1),
                    pathName = getAttributeOrDefault(attributes, "pathName", ""),
                    stopId = getIntAttributeOrDefault(attributes, "stopId", -1),
                    stopName = getAttributeOrDefault(attributes, "stopName", ""),
                    0,
                    lon = dep.longitude,
                    lat = dep.latitude
                )
            }
        }
    }
}
