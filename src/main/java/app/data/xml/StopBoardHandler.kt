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
     * Null until a b element has been parsed.
     */
    fun getBoard(): Bus? = board
    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        // Each b element replaces the previous one, so only the last bus in the document is kept.
        // Missing ids default to -1 and coordinates to 0.0.
        if (qName == "b") {
            board = Bus(
                id = getAttributeOrDefault(attributes, "bid", ""),
                null,
                null,
                false,
                routeKey = getIntAttributeOrDefault(attributes, "key", -1),
                routeID = getIntAttributeOrDefault(attributes, "rid", -1),
                routeName = getAttributeOrDefault(attributes, "rzh", ""),
                pathID = getIntAttributeOrDefault(attributes, "pid", -1),
                pathName = getAttributeOrDefault(attributes, "pzh", ""),
                spanID = getIntAttributeOrDefault(attributes, "sid", -1),
                spanName = getAttributeOrDefault(attributes, "szh", ""),
                longitude = getDoubleAttributeOrDefault(attributes, "lon", 0.0),
                latitude = getDoubleAttributeOrDefault(attributes, "lat", 0.0)
            )
        }
    }
}
