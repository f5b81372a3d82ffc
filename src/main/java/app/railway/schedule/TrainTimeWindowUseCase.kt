/*
 * Turns a chosen time into the start and end of a train search window. computeRange picks a start
 * and an end adjustment for a departure or arrival search from the configured time offset. It
 * falls back to fixed defaults when a value is missing or does not parse. adjust then applies each
 * adjustment to the time through a Calendar in the default time zone.
 */
package app.railway.schedule

import app.timeoffset.TimeOffset
import app.train.TimeRange
import app.train.TrainSearchOption
import com.quatador.mobile.client.android.abu.bus.railway.repository.TrainConfigProvider
import java.util.Calendar

class TrainTimeWindowUseCase(
    private val repository: TrainConfigProvider = TrainConfigProvider()
) {
    fun computeRange(
        time: Long,
        option: TrainSearchOption,
        timeOffset: TimeOffset? = repository.getConfigSnapshot()
    ): TimeRange {
        val pair = when (option) {
            TrainSearchOption.Departure -> {
                val startAdjust = TimeAdjust.parse(timeOffset?.departure?.start)
                    ?: TimeAdjust(TimeAdjust.TimeAdjustOperator.Minus, 1, 0)
                val endAdjust = TimeAdjust.parse(timeOffset?.departure?.end)
                    ?: TimeAdjust(TimeAdjust.TimeAdjustOperator.Set, 23, 59)
                Pair(startAdjust, endAdjust)
            }

            TrainSearchOption.Arrival -> {
                val startAdjust = TimeAdjust.parse(timeOffset?.arrival?.start)
                    ?: TimeAdjust(TimeAdjust.TimeAdjustOperator.Minus, 1, 0)
                val endAdjust = TimeAdjust.parse(timeOffset?.arrival?.end)
                    ?: TimeAdjust(TimeAdjust.TimeAdjustOperator.Set, 25, 0)
                Pair(startAdjust, endAdjust)
            }
        }
        return TimeRange(
            adjust(time, pair.first),
            adjust(time, pair.second)
        )
    }

    // Add and Minus stay within the same day; Set counts from that day's midnight.
    private fun adjust(time: Long, adjustment: TimeAdjust): Long {
        var result = time
        val c = createCalendar(time)
        // Seconds and milliseconds are cleared so that Add and Minus results fall on whole
        // minutes.
        c[Calendar.SECOND] = 0
        c[Calendar.MILLISECOND] = 0
        val truncatedTime = c.timeInMillis
        try {
            when (adjustment.operator) {
                TimeAdjust.TimeAdjustOperator.Add -> {
                    val c2 = createCalendar(time)
                    c2[Calendar.HOUR_OF_DAY] = 23
                    c2[Calendar.MINUTE] = 59
                    val maxTime = c2.timeInMillis
                    // The cap is built from the untruncated time, so it keeps the input's seconds.
                    // For example, 22:30 plus 2:00 is capped at 23:59.
                    result = Math.min(truncatedTime + adjustment.toMillis, maxTime)
                }

                TimeAdjust.TimeAdjustOperator.Minus -> {
                    val c2 = createCalendar(time)
                    c2[Calendar.HOUR_OF_DAY] = 0
                    c2[Calendar.MINUTE] = 0
                    val minTime = c2.timeInMillis
                    // For example, 00:40 minus 1:00 is clamped to that day's midnight instead of
                    // moving into the previous day.
                    result = Math.max(truncatedTime - adjustment.toMillis, minTime)
                }

                TimeAdjust.TimeAdjustOperator.Set -> {
                    val c2 = createCalendar(truncatedTime)
                    c2[Calendar.HOUR_OF_DAY] = 0
                    c2[Calendar.MINUTE] = 0
                    // add carries past 24 hours into the following day.
                    c2.add(Calendar.HOUR_OF_DAY, adjustment.h)
                    c2.add(Calendar.MINUTE, adjustment.m)

                    result = c2.timeInMillis
                }
            }
        } catch (e: Exception) {
        }
        // If any Calendar step throws, the input time is returned unchanged.
        return result
    }

    private fun createCalendar(time: Long): Calendar {
        val c = Calendar.getInstance()
        c.timeInMillis = time

        return c
    }
}
