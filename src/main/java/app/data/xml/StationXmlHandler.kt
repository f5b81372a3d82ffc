/*
 * Turns each station element into a BikeStation and appends it to a list. The free count is
 * computed from total and occupied. The time attribute is reformatted from a full timestamp to
 * hour:minute.
 */
package app.data.xml

import app.model.BikeStation
import app.util3.getAttributeOrDefault
import app.util3.getDoubleAttribute
import app.util3.getIntAttributeOrDefault
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

class StationXmlHandler : DefaultHandler() {
    private val stationList = mutableListOf<BikeStation>()
    /**
     * Both formats are per handler instance and use the device's default locale.
     */
    private val dateTimeFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    /**
     * Returns the live list.
     */
    fun getStations(): List<BikeStation> = stationList

    override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes?) {
        if (qName == "station") {
            val id = getIntAttributeOrDefault(attributes, "id", -1)
            val name = getAttributeOrDefault(attributes, "name", "")
            val nameEn = getAttributeOrDefault(attributes, "nameEn", "")
            val lat = getDoubleAttribute(attributes, "lat")
            val lon = getDoubleAttribute(attributes, "lon")
            // A missing open attribute counts as open, and any value other than 1 counts as
            // closed.
            val open = getAttributeOrDefault(attributes, "open", "1") == "1"
            val total = getIntAttributeOrDefault(attributes, "total", -1)
            val occupied = getIntAttributeOrDefault(attributes, "occupied", -1)
            val eOccupied = getIntAttributeOrDefault(attributes, "eOccupied", 0)
            // For example, total 20 and occupied 15 give 5 free. If both attributes are missing,
            // -1 minus -1 gives 0. eOccupied is not subtracted.
            val available = total - occupied

            // A value ending in 093000 is parsed with the 14-digit pattern and output as 09:30. A
            // value that cannot be parsed, including an empty one, throws ParseException, which is
            // caught here and gives an empty string.
            val time = try {
                timeFormat.format(dateTimeFormat.parse(getAttributeOrDefault(attributes, "time", "")))
            } catch (e: ParseException) {
                ""
            }

            stationList.add(
                BikeStation(
                    id = id,
                    name = name,
                    nameEn = nameEn,
                    open = open,
                    total = total,
                    occupied = occupied,
                    eOccupied = eOccupied,
                    lat = lat,
                    lon = lon,
                    time = time,
                    free = available
                )
            )
        }
    }
}
