/*
 * Indexes route elements named r by their integer key attribute, keeping provider, md5 hash and
 * name for each one.
 */
package app.data.xml

import android.util.SparseArray
import app.model.Route
import app.util3.getAttributeOrDefault
import app.util3.getIntAttributeOrDefault
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

class RouteKeyHandler : DefaultHandler() {
    private val routesByKey = SparseArray<Route>()

    /**
     * Returns the live array, not a copy.
     */
    fun getRoutesByKey(): SparseArray<Route> = routesByKey

    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        if (qName == "r") {
            // Every element without a key is stored under -1.
            val key = getIntAttributeOrDefault(attributes, "key", -1)
            val provider = getAttributeOrDefault(attributes, "provider", "")
            val md5 = getAttributeOrDefault(attributes, "md5", "")
            val name = getAttributeOrDefault(attributes, "name", "")
            val route = Route(
                provider = provider,
                hashMd5 = md5,
                routeKey = key,
                routeId = 0,
                routeName = name,
                description = "",
                category = "",
                sequence = 0
            )
            // SparseArray.put replaces any earlier entry, so when a key repeats, the last element
            // with that key wins.
            routesByKey.put(key, route)
        }
    }
}
