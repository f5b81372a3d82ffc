/*
 * Turns each line element into a path number paired with points decoded from the Google
 * encoded-polyline string in its coords attribute. The results are kept in the order the elements
 * appear.
 */
package app.data.xml

import app.util3.getAttributeOrDefault
import app.util3.getIntAttributeOrDefault
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

class PolylineXmlHandler : DefaultHandler() {
    /**
     * There is no startDocument reset, so reusing one handler for a second parse appends to the
     * earlier lines.
     */
    private val lines = mutableListOf<PathPolyline>()
    fun getLines(): List<PathPolyline> = lines.toList()

    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        when (qName) {
            "line" -> {
                // A missing path attribute gives 0.
                val path = getIntAttributeOrDefault(attributes, "path", 0)
                val coord = getAttributeOrDefault(attributes, "coords", "")
                val points = PolyUtil.decode(coord)
                val line = PathPolyline(path, points)
                lines.add(line)
            }
        }
    }

    data class PathPolyline(val path: Int, val coords: List<LatLng>)
}
