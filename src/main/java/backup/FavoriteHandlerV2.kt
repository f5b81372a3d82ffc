/*
 * Parses version 2 backups. In this format, each route group ("rg") owns the routes ("r") that
 * follow it. Favorite groups and stops ("g", "s") are forwarded to an internal FavoriteHandlerV1,
 * which stores them. A secondary constructor converts a finished V1 parse instead: it takes over
 * that handler's group list and puts all of its routes into a single default route group.
 */
package backup

import android.content.Context
import app.model.Route
import app.transit.favorites.createDefault
import app.transit.favorites.FavoriteGroup
import app.transit.favorites.RouteGroup2
import app.util3.parseIntOrDefault
import app.util3.urlDecode
import org.xml.sax.Attributes

class FavoriteHandlerV2(private val context: Context) : BaseXmlHandler() {
    private val favoriteHandlerV1: FavoriteHandlerV1 = FavoriteHandlerV1()
    var routeGroups: MutableList<RouteGroup2>
        private set

    /**
     * Takes over the data parsed by a [FavoriteHandlerV1] from an old backup file;
     * all of its routes go into the default route group.
     */
    constructor(context: Context, favoriteHandlerV1: FavoriteHandlerV1) : this(context) {
        // Shares the same list object, so groups holds exactly the V1 favorite groups.
        this.favoriteHandlerV1.groups = favoriteHandlerV1.groups
        // The default group is the first and only entry here, which is why index 0 receives the
        // routes.
        routeGroups.add(context.createDefault())
        routeGroups[0].replaceRoutes(favoriteHandlerV1.routes)
    }

    val groups: List<FavoriteGroup>
        get() = favoriteHandlerV1.groups

    override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
        when (qName) {
            "rg" -> {
                val id = parseIntOrDefault(getAttributeOrEmpty(attributes, "id"), -1)
                val groupName = urlDecode(getAttributeOrEmpty(attributes, "name"))!!
                val group = RouteGroup2(id, groupName)
                routeGroups.add(group)
            }
            "r" -> {
                // "source" is decoded here but still has no empty fallback, so a missing attribute
                // throws at the assertion.
                val sourceId = urlDecode(attributes.getValue("source"))
                val routeKey = parseIntOrDefault(getAttributeOrEmpty(attributes, "routeKey"), -1)
                val routeId = parseIntOrDefault(getAttributeOrEmpty(attributes, "routeId"), -1)
                val routeName = urlDecode(getAttributeOrEmpty(attributes, "routeName"))!!
                val routeDescription = urlDecode(getAttributeOrEmpty(attributes, "description"))!!
                val route = Route(
                        sourceId!!,
                        "",
                        routeKey,
                        routeId,
                        routeName,
                        routeDescription,
                        "",
                        0)
                // Routes that come before any "rg" element are dropped. Otherwise each route joins
                // the most recently opened route group.
                if (routeGroups.size > 0) {
                    routeGroups[routeGroups.size - 1].addRoute(route)
                }
            }
            "g", "s" -> favoriteHandlerV1.startElement(uri, localName, qName, attributes)
        }
    }

    /**
     * Runs as part of the primary constructor, before the secondary constructor body, so
     * routeGroups exists when that body adds to it.
     */
    init {
        routeGroups = ArrayList()
    }
}
