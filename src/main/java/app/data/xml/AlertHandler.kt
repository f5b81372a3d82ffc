/*
 * Reads an estimation XML stream with SAX and fills `entries` with one RawStopEstimation per `<e>`
 * element, keyed by stop ID. Each `<e>` start overwrites the scalar fields that describe the
 * current estimation. Each `<b>` start appends a Bus to `items`. The `<e>` end packs the fields
 * and a copy of the buses into an entry and then empties `items`, so the fields and the list are
 * shared state that only the order of SAX callbacks keeps consistent.
 */
package app.data.xml

import android.util.SparseArray
import app.model.Bus
import app.model.ZoneType
import app.util3.getAttributeOrDefault
import app.util3.getDoubleAttribute
import app.util3.getIntAttributeOrDefault
import transit.raw.RawStopEstimation
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * Collects stop estimations from `<e>` elements, each with the buses of the `<b>` elements read before it.
 */
internal class AlertHandler : DefaultHandler() {
    /**
     * Coordinates of the `<e>` element being read; they are overwritten at each `<e>` start.
     */
    private var longitude = 0.0
    private var latitude = 0.0

    /** Key is stop ID. */
    val entries = SparseArray<RawStopEstimation>()

    private var md5 = ""

    /**
     * The `-1` and empty values here stay until the first `<e>` start sets them.
     */
    private var id = -1
    private var sec = -1
    private var message = ""
    private var bufferMode = ZoneType.Normal
    private var time = ""

    /**
     * Holds buses from `<b>` elements since the last `<e>` end, including any `<b>` read before
     * the first `<e>`.
     */
    private var items = mutableListOf<Bus>()

    override fun endElement(uri: String, localName: String, qName: String) {
        when (qName) {
            "e" -> {
                // A repeated stop ID replaces the earlier entry, and an `<e>` without `id` is
                // stored under key -1.
                entries.put(
                    id,
                    RawStopEstimation(
                        stopId = id,
                        seconds = sec,
                        message = message,
                        stopType = bufferMode,
                        busList = ArrayList<Bus>().apply { addAll(items) }.toList(),
                        lat = latitude,
                        lng = longitude,
                        transferInfo = time
                    )
                )
                // Clearing only after the entry copies `items` keeps the stored bus list intact
                // while keeping buses from one `<e>` out of the next.
                items.clear()
            }
        }
    }

    override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
        when (qName) {
            "r" -> {
                md5 = getAttributeOrDefault(attributes, "md5", "")
            }

            "e" -> {
                id = getIntAttributeOrDefault(attributes, "id", -1)
                sec = getIntAttributeOrDefault(attributes, "sec", -1)
                message = getAttributeOrDefault(attributes, "msg", "")
                // A missing `buf` attribute is passed to `fromCode` as an empty string.
                bufferMode = ZoneType.fromCode(getAttributeOrDefault(attributes, "buf", ""))
                longitude = getDoubleAttribute(attributes, "lon")
                latitude = getDoubleAttribute(attributes, "lat")
                time = getAttributeOrDefault(attributes, "t", "")
            }

            "b" -> {
                // Only the ID, type, note and full flag come from the XML; `full` counts as true
                // only when it equals 1, so a missing value (0) gives false.
                val item = Bus(
                    busId = getAttributeOrDefault(attributes, "id", ""),
                    busType = Bus.BusType.fromCode(getIntAttributeOrDefault(attributes, "type", 0)),
                    busNote = Bus.BusFlag.fromCode(getIntAttributeOrDefault(attributes, "note", 0)),
                    busFull = getIntAttributeOrDefault(attributes, "full", 0) == 1,
                    null, null, null, null, null, null, null, 0.0, 0.0
                )
                items.add(item)
            }
        }
    }
}
