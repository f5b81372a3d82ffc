/*
 * Parses one route document into a Route, including its paths (Path2) and each path's stops. The
 * `<root>` element supplies the checksum. `<r>` creates the route, `<p>` opens a path, and `<s>`
 * adds a stop built from the current route and path. At the `<p>` and `<r>` ends, the collected
 * stops and paths are copied into the immutable models. The order root → r → p → s is required,
 * because each step reads the state that the one before it set.
 */
package app.data.xml

import app.model.Path2
import app.model.Route
import app.model.Stop
import app.util3.getAttributeOrDefault
import app.util3.getDoubleAttribute
import app.util3.getIntAttributeOrDefault
import kotlinx.collections.immutable.toImmutableList
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

class RouteHandler : DefaultHandler() {
    /**
     * Must be read before `<r>` starts, since it is copied into the route at that point.
     */
    private var md5 = ""

    /**
     * Accessing `route` before an `<r>` start, including through a `<p>` or `<s>` element, throws
     * UninitializedPropertyAccessException. If a document has several `<r>` elements, the last one
     * wins.
     */
    lateinit var route: Route
        private set
    /**
     * Stays set after `<p>` ends; it is only replaced by the next `<p>`.
     */
    private var pattern: Path2? = null

    private var stops: MutableList<Stop>? = null
    private var patterns: MutableList<Path2>? = null

    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        when (qName) {
            "root" -> {
                md5 = getAttributeOrDefault(attributes, "md5", "")
            }

            "r" -> {
                // A new list for each `<r>` keeps paths of an earlier route out of a later one.
                patterns = ArrayList()
                route = Route(
                    provider = getAttributeOrDefault(attributes, "prov", ""),
                    hashMd5 = md5,
                    routeKey = getIntAttributeOrDefault(attributes, "key", -1),
                    routeId = getIntAttributeOrDefault(attributes, "id", -1),
                    routeName = getAttributeOrDefault(attributes, "nm", ""),
                    description = getAttributeOrDefault(attributes, "desc", ""),
                    category = getAttributeOrDefault(attributes, "cate", ""),
                    sequence = getIntAttributeOrDefault(attributes, "seq", -1)
                )
            }

            "p" -> {
                // The path takes its route key from the route that is currently open.
                pattern = Path2(
                    routeKey = route.routeKey,
                    pathId = getIntAttributeOrDefault(attributes, "id", -1),
                    pathName = getAttributeOrDefault(attributes, "nm", "")
                )
                stops = ArrayList()
            }

            "s" -> {
                // A stop read before any `<p>` is ignored.
                val p = pattern ?: return
                val stop = Stop(
                    provider = route.provider,
                    routeKey = route.routeKey,
                    routeName = route.routeName,
                    pathId = p.pathId,
                    pathName = p.pathName,
                    stopId = getIntAttributeOrDefault(attributes, "id", -1),
                    stopName = getAttributeOrDefault(attributes, "nm", ""),
                    sequence = getIntAttributeOrDefault(attributes, "seq", -1),
                    lon = getDoubleAttribute(attributes, "lon"),
                    lat = getDoubleAttribute(attributes, "lat")
                )
                // Each stop repeats the provider, route and path fields so that it can stand
                // alone.
                stops?.add(stop)
            }
        }
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        super.endElement(uri, localName, qName)
        when (qName) {
            "p" -> {
                val p = pattern
                val pl = patterns
                if (p != null && pl != null) {
                    // Attaches the stops collected since this `<p>` start; nothing is added if no
                    // `<r>` or `<p>` opened the lists.
                    pl.add(p.copy(stopList = stops.orEmpty().toImmutableList()))
                }
            }

            "r" -> {
                // Route is immutable, so the paths are attached by replacing `route` with a copy.
                route = route.copy(pathList = patterns.orEmpty().toImmutableList())
            }
        }
    }

    companion object

}
