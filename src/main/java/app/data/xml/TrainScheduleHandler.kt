/*
 * Parses one train's schedule. A `<train>` start builds a RawTrainInfo from its attributes and
 * clears the pending schedules. Each `<schedule>` start adds a TrainSchedule2 whose times are
 * turned into epoch milliseconds. At the `<train>` end, `trainInfo` is replaced by a copy holding
 * those schedules. If the document has several `<train>` elements, only the last one stays in
 * `trainInfo`.
 */
package app.data.xml

import app.train.TrainSchedule2
import app.util3.getAttributeOrDefault
import com.quatador.mobile.client.android.abu.bus.railway.TrainHelper
import kotlinx.collections.immutable.toImmutableList
import transit.raw.RawTrainInfo
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

internal class TrainScheduleHandler : DefaultHandler() {
    /**
     * Reading this before any `<train>` element has ended or started throws
     * UninitializedPropertyAccessException.
     */
    lateinit var trainInfo: RawTrainInfo
        private set
    private val schedules = mutableListOf<TrainSchedule2>()
    /**
     * The date format is created on first use and then shared by every date this handler parses.
     */
    private val dateFormatHolder = lazy { TrainHelper.instance.createFileNameFormat() }
    private val dateFormat get() = dateFormatHolder.value

    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        when (qName) {
            "train" -> {
                // Clearing here drops any schedules read before this train, so they are never
                // attached to it.
                schedules.clear()

                val helper = TrainHelper.instance
                trainInfo = RawTrainInfo(
                    trainId = getAttributeOrDefault(attributes, "trainId", ""),
                    providerId = getAttributeOrDefault(attributes, "providerId", ""),
                    line = getAttributeOrDefault(attributes, "line", ""),
                    type = getAttributeOrDefault(attributes, "type", ""),
                    code = getAttributeOrDefault(attributes, "code", ""),
                    direction = getAttributeOrDefault(attributes, "direction", ""),
                    begTime = helper.parseDate(dateFormat, getAttributeOrDefault(attributes, "begTime", "")),
                    endTime = helper.parseDate(dateFormat, getAttributeOrDefault(attributes, "endTime", "")),
                    description = getAttributeOrDefault(attributes, "description", ""),
                    remark = getAttributeOrDefault(attributes, "remark", ""),
                    properties = getAttributeOrDefault(attributes, "properties", "")
                )
            }

            "schedule" -> {
                val arrivalTime = getAttributeOrDefault(attributes, "arrTime", "")
                val arriveDate = TrainHelper.instance.parseDate(dateFormat, arrivalTime)

                val departureTime = getAttributeOrDefault(attributes, "depTime", "")
                val departureDate = TrainHelper.instance.parseDate(dateFormat, departureTime)

                // Times are stored as milliseconds from each parsed Date.
                val schedule = TrainSchedule2(
                    stationId = getAttributeOrDefault(attributes, "stationId", ""),
                    stationName = getAttributeOrDefault(attributes, "stationName", ""),
                    arrTimeMillis = arriveDate.time,
                    depTimeMillis = departureDate.time
                )
                schedules.add(schedule)
            }
        }
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        super.endElement(uri, localName, qName)
        when (qName) {
            "train" -> {
                // Takes an immutable snapshot, so the `clear` at the next `<train>` does not
                // change schedules already attached.
                trainInfo = trainInfo.copy(schedules = schedules.toImmutableList())
            }
        }
    }
}
