/*
 * Builds a list of locations from a SAX parse, each carrying the routes listed inside its element.
 * A location is appended when its start tag is seen. The routes that follow go into a shared
 * buffer, and when the location's end tag arrives they are copied onto the last location in the
 * list. The parser must call startDocument before getLocations is used, because that call creates
 * the list.
 */
package app.data.xml

import app.model.Route
import app.model.TheLocation
import app.util3.getAttributeOrDefault
import app.util3.getDoubleAttribute
import app.util3.getIntAttributeOrDefault
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

class LocationRouteHandler : DefaultHandler() {
    /**
     * Created only in startDocument, so reading it before a parse has started throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _locationsList: MutableList<TheLocation>
    /**
     * Collects routes until the next location end tag, which copies them out and clears the
     * buffer.
     */
    private val routes = mutableListOf<Route>()

    /**
     * Returns a snapshot copy, so later parsing does not change a list already handed out.
     */
    fun getLocations(): List<TheLocation> = _locationsList.toList()

    override fun startDocument() {
        _locationsList = mutableListOf()
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        if (qName == "location") {
            val loc = _locationsList.lastOrNull()
            loc?.let {
                // Data-class copy swaps in the buffered routes on the newest location, leaving its
                // other fields as parsed.
                _locationsList[_locationsList.lastIndex] = it.copy(
                    routes = routes.toList()
                )
            }
            // Cleared even when no location exists, so routes never carry over to the next
            // location.
            routes.clear()
        }
    }

    override fun startElement(
        uri: String?,
        localName: String?,
        qName: String?,
        attributes: Attributes?
    ) {
        if (qName == "location") {
            val location = TheLocation(
                name = getAttributeOrDefault(attributes, "name", ""),
                lat = getDoubleAttribute(attributes, "lat"),
                lon = getDoubleAttribute(attributes, "lon"),
                stops = emptyList(),
                routes = emptyList()
            )
            _locationsList.add(location)
        } else if (qName == "route") {
            // Only routeKey and routeName come from the element; routeId is fixed at -1 and the
            // text fields are empty.
            val route = Route(
                provider = "",
                hashMd5 = "",
                routeKey = getIntAttributeOrDefault(attributes, "routeKey", -1),
                routeId = -1,
                routeName = getAttributeOrDefault(attributes, "routeName", ""),
                description = "",
                category = "",
                sequence = 0
            )
            routes.add(route)
        }
    }
}
