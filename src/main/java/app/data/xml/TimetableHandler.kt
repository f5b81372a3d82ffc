/*
 * Parses a train timetable list: each `<timetable>` start becomes one TrainTimetable, whose
 * arrival and departure attributes are turned into epoch milliseconds. Dates are read with a
 * format from TrainHelper, created lazily on the first timetable and then reused for every later
 * element.
 */
package app.data.xml

import app.train.TrainTimetable
import app.util3.getAttributeOrDefault
import com.quatador.mobile.client.android.abu.bus.railway.TrainHelper
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

internal class TimetableHandler : DefaultHandler() {
    private val timetableList = mutableListOf<TrainTimetable>()
    /**
     * Created on first use, so a document with no timetables never builds the format.
     */
    private val dateFormatHolder = lazy { TrainHelper.instance.createFileNameFormat() }
    private val dateFormat get() = dateFormatHolder.value

    /**
     * Returns a copy of the parsed timetables.
     */
    val timetables: List<TrainTimetable>
        get() = timetableList.toList()

    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        when (qName) {
            "timetable" -> {
                val timetable = TrainTimetable(
                    trainId = getAttributeOrDefault(attributes, "trainId", ""),
                    providerId = getAttributeOrDefault(attributes, "providerId", ""),
                    type = getAttributeOrDefault(attributes, "type", ""),
                    code = getAttributeOrDefault(attributes, "code", ""),
                    route = getAttributeOrDefault(attributes, "route", ""),
                    direction = getAttributeOrDefault(attributes, "direction", ""),
                    description = getAttributeOrDefault(attributes, "description", ""),
                    remark = getAttributeOrDefault(attributes, "remark", ""),
                    arrTimeMillis = TrainHelper.instance.parseDate(dateFormat, getAttributeOrDefault(attributes, "arrTime", "")).time,
                    depTimeMillis = TrainHelper.instance.parseDate(dateFormat, getAttributeOrDefault(attributes, "depTime", "")).time,
                    delayMessage = getAttributeOrDefault(attributes, "delayMessage", "")
                )
                timetableList.add(timetable)
            }
        }
    }
}
