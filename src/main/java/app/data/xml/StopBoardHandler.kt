/*
 * Keeps a single Bus built from the b element's attributes. If several b elements appear, each
 * replaces the previous one, so the last one wins.
 */
package app.data.xml

import app.model.Bus
import app.util3.getAttributeOrDefault
import app.util3.getDoubleAttributeOrDefault
import app.util3.getIntAttributeOrDefault
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

class StopBoardHandler : DefaultHandler() {
    private var board: Bus? = null
    /**
     * Stays null until a b element has been parsed.
     */
    fun getBoard(): Bus? = board
    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        if (qName == "b") {
            // Ids fall back to -1, names to empty strings and coordinates to 0.0.
            board = Bus(
                busId = getAttributeOrDefault(attributes, "bid", ""),
                null,
                null,
                false,
                routeKey = getIntAttributeOrDefault(attributes, "key", -1),
                routeId = getIntAttributeOrDefault(attributes, "rid", -1),
                routeName = getAttributeOrDefault(attributes, "rzh", ""),
                pathId = getIntAttributeOrDefault(attributes, "pid", -1),
                pathName = getAttributeOrDefault(attributes, "pzh", ""),
                stopId = getIntAttributeOrDefault(attributes, "sid", -1),
                stopName = getAttributeOrDefault(attributes, "szh", ""),
                lon = getDoubleAttributeOrDefault(attributes, "lon", 0.0),
                lat = getDoubleAttributeOrDefault(attributes, "lat", 0.0)
            )
        }
    }
}
