/*
 * Parses a backup XML file by reading the version attribute on the root element and forwarding
 * every later start element to a handler for that version. When the document ends, a version 1
 * result is converted into a version 2 handler. The converted handler's favorite groups and route
 * groups are then exposed as fresh list copies.
 */
package backup

import android.content.Context
import app.transit.favorites.FavoriteGroup
import app.transit.favorites.RouteGroup2
import app.util3.parseIntOrDefault
import org.xml.sax.Attributes
import org.xml.sax.SAXException

class BackupHandler(context: Context) : BaseXmlHandler() {
    private val context: Context = context.applicationContext
    private var handler: BaseXmlHandler? = null
    private var favoriteGroups: List<FavoriteGroup> = ArrayList()
    private var favoriteRouteGroups: List<RouteGroup2> = ArrayList()
    val groups: List<FavoriteGroup>
        get() = favoriteGroups.toList()
    val routeGroups: List<RouteGroup2>
        get() = favoriteRouteGroups.toList()

    @Throws(SAXException::class)
    override fun endDocument() {
        super.endDocument()
        // If no root element was seen, no handler exists and both lists stay empty.
        val handler = handler ?: return
        if (handler is FavoriteHandlerV1) {
            this.handler = FavoriteHandlerV2(context, handler)
        }
        if (this.handler is FavoriteHandlerV2) {
            favoriteGroups = (this.handler as FavoriteHandlerV2).groups
            favoriteRouteGroups = (this.handler as FavoriteHandlerV2).routeGroups
        }
    }

    @Throws(SAXException::class)
    override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
        if (qName == "root") {
            // The version is parsed with 1 as the default, so a root without a version attribute
            // is read with the version 1 handler.
            val version = parseIntOrDefault(getAttributeOrEmpty(attributes, "version"), 1)
            // Any other version, for example 3, throws IllegalStateException rather than
            // SAXException.
            handler = when (version) {
                1 -> FavoriteHandlerV1()
                2 -> FavoriteHandlerV2(context)
                else -> throw IllegalStateException(String.format("Unsupported backup file version %d", version))
            }
        } else {
            // Elements before the root are dropped because no handler exists yet. Only start
            // elements are forwarded.
            handler?.startElement(uri, localName, qName, attributes)
        }
    }
}
