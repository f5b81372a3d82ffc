/*
 * Builds a list of locations from a SAX parse, each carrying the stops listed inside its element.
 * It follows the same sequence as the route handler. A location start tag appends a new entry.
 * Each stop is buffered and takes its coordinates from the newest location, not from its own
 * attributes. On the location end tag the buffer is copied onto that location and cleared.
 * startDocument must run first because it creates the list.
 */
package app.data.xml

import app.model.Stop
import app.model.TheLocation
import app.util3.getAttributeOrDefault
import app.util3.getDoubleAttribute
import app.util3.getIntAttributeOrDefault
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

class LocationStopHandler : DefaultHandler() {
    private lateinit var _locationsList: MutableList<TheLocation>
    private val stops = mutableListOf<Stop>()

    /**
     * Returns a copy, so callers are not affected by later parsing.
     */
    fun getLocations(): List<TheLocation> = _locationsList.toList()

    override fun startDocument() {
        _locationsList = mutableListOf()
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        if (qName == "location") {
            val loc = _locationsList.lastOrNull()
            loc?.let {
                // Replaces the newest entry with a copy holding the buffered stops.
                _locationsList[_locationsList.lastIndex] = it.copy(
                    stops = stops.toList()
                )
            }
            stops.clear()
        }
    }

    override fun startElement(
        uri: String?,
        localName: String?,
        qName: String?,
        attributes: Attributes?
    ) {
        if (qName == "location") {
            val loc = TheLocation(
                name = getAttributeOrDefault(attributes, "name", ""),
                lat = getDoubleAttribute(attributes, "lat"),
                lon = getDoubleAttribute(attributes, "lon"),
                stops = emptyList(),
                routes = emptyList()
            )

            _locationsList.add(loc)
        } else if (qName == "stop") {
            // A stop that appears before any location is skipped, because it has no location to
            // take coordinates from.
            val loc = _locationsList.lastOrNull() ?: return
            // Route, path and stop ids fall back to -1 and the names fall back to empty strings;
            // lon and lat are copied from the enclosing location.
            val stop = Stop(
                provider = getAttributeOrDefault(attributes, "provider", ""),
                routeKey = getIntAttributeOrDefault(attributes, "routeKey", -1),
                routeName = getAttributeOrDefault(attributes, "routeName", ""),
                pathId = getIntAttributeOrDefault(attributes, "pathId", -1),
                pathName = getAttributeOrDefault(attributes, "pathName", ""),
                stopId = getIntAttributeOrDefault(attributes, "stopId", -1),
                stopName = getAttributeOrDefault(attributes, "stopName", ""),
                0,
                lon = loc.lon,
                lat = loc.lat
            )
            stops.add(stop)
        }
    }
}
