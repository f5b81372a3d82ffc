/*
 * Collects favorite groups, stops and routes from a version 1 backup as the parser reports start
 * elements. A "g" element creates a group and makes it current, and each following "s" element
 * adds a stop to that current group. "r" elements go into a flat route list that is independent of
 * groups. FavoriteHandlerV2 reuses this class both to store its own groups and stops and to
 * convert an old backup.
 */
package backup

import app.favorites.stop.StopInfo
import app.model.Route
import app.transit.favorites.FavoriteGroup
import app.util3.parseIntOrDefault
import app.util3.urlDecode
import org.xml.sax.Attributes

class FavoriteHandlerV1 : BaseXmlHandler() {
    /**
     * This list has a public setter so that FavoriteHandlerV2 can install another handler's list
     * as its own.
     */
    var groups: MutableList<FavoriteGroup> = ArrayList()
    var routes: MutableList<Route> = ArrayList()
        private set
    /**
     * Stays on the last "g" element seen, so stops attach to the nearest preceding group.
     */
    private var currentGroup: FavoriteGroup? = null

    override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
        when (qName) {
            "g" -> {
                val groupId = parseIntOrDefault(getAttributeOrEmpty(attributes, "id"), -1)
                val groupName = urlDecode(getAttributeOrEmpty(attributes, "name"))
                // If urlDecode returns null, the non-null assertion throws NullPointerException.
                currentGroup = FavoriteGroup(groupId, groupName!!)
                groups.add(currentGroup!!)
            }
            "r" -> {
                // Unlike the other attributes, "source" is read without the empty-string fallback
                // and without decoding. A missing "source" therefore makes the assertion below
                // throw.
                val sourceId = attributes.getValue("source")
                val routeKey = parseIntOrDefault(getAttributeOrEmpty(attributes, "routeKey"), -1)
                val routeId = parseIntOrDefault(getAttributeOrEmpty(attributes, "routeId"), -1)
                val routeName = urlDecode(getAttributeOrEmpty(attributes, "routeName"))
                val routeDescription = urlDecode((getAttributeOrEmpty(attributes, "description")))
                // Fields that this format does not carry are filled with empty strings and 0.
                val route = Route(
                        sourceId!!,
                        "",
                        routeKey,
                        routeId,
                        routeName!!,
                        routeDescription!!,
                        "",
                        0)
                routes.add(route)
            }
            "s" -> {
                // Stops that appear before any "g" element are skipped.
                if (currentGroup == null) {
                    return
                }
                val sourceId = urlDecode(getAttributeOrEmpty(attributes, "provider"))
                val routeKey = parseIntOrDefault(getAttributeOrEmpty(attributes, "routeKey"), -1)
                val routeName = urlDecode(getAttributeOrEmpty(attributes, "routeName"))
                var pathId = parseIntOrDefault(getAttributeOrEmpty(attributes, "pathId"), -1)
                val pathName = urlDecode(getAttributeOrEmpty(attributes, "pathName"))
                val stopId = parseIntOrDefault(getAttributeOrEmpty(attributes, "stopId"), -1)
                val stopName = urlDecode(getAttributeOrEmpty(attributes, "stopName"))
                // A missing "valid" attribute counts as valid. Any other number, such as 0, marks
                // the stop invalid.
                val valid = parseIntOrDefault(getAttributeOrEmpty(attributes, "valid"), 1) == 1

                // Fall back to "direction" when "pathId" is missing
                if (pathId < 0) {
                    // For example, a stop with direction="2" and no pathId gets pathId 2. It stays
                    // -1 when both attributes are missing.
                    pathId = parseIntOrDefault(getAttributeOrEmpty(attributes, "direction"), -1)
                }
                val stop = StopInfo.create(
                        sourceId!!,
                        routeKey,
                        routeName!!,
                        pathId,
                        pathName!!,
                        stopId,
                        stopName!!,
                        valid)
                currentGroup!!.addFavorite(stop)
            }
        }
    }
}
