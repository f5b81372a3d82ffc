/*
 * Checks TrainTimeWindowUseCase.computeRange for departure and arrival searches, first with no
 * remote offsets and then with parsed ones. at builds a time on one fixed day with 42 seconds, so
 * the expected strings show which bounds are cut to whole minutes and which keep the seconds.
 * clock prints the day of the month and the time in the default time zone.
 */
package app.railway.schedule

import app.timeoffset.TimeOffset
import app.train.TrainSearchOption
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar

class TrainTimeWindowTest {

    private fun at(hour: Int, minute: Int): Long = Calendar.getInstance().apply {
        set(2026, Calendar.MARCH, 2, hour, minute, 42)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    private fun clock(millis: Long): String = Calendar.getInstance().let {
        it.timeInMillis = millis
        "%d %02d:%02d:%02d".format(it[Calendar.DAY_OF_MONTH], it[Calendar.HOUR_OF_DAY], it[Calendar.MINUTE], it[Calendar.SECOND])
    }

    @Test
    fun defaultWindowsStartAnHourEarlierAndEndAtTheDaysLimit() {
        val useCase = TrainTimeWindowUseCase()
        val departure = useCase.computeRange(at(9, 30), TrainSearchOption.Departure, null)
        // Departure at 09:30:42: the start is one hour earlier, cut to 08:30:00, and the end is
        // 23:59:00 the same day.
        assertEquals("2 08:30:00", clock(departure.startMillis))
        assertEquals("2 23:59:00", clock(departure.endMillis))

        val arrival = useCase.computeRange(at(0, 20), TrainSearchOption.Arrival, null)
        assertEquals("2 00:00:42", clock(arrival.startMillis))
        // Arrival at 00:20:42: the start is 00:00:42 with its seconds kept, and the end is
        // 01:00:00 on the next day.
        assertEquals("3 01:00:00", clock(arrival.endMillis))
    }

    @Test
    fun remoteOffsetsAreParsedAndAddIsCappedAtTheEndOfTheDay() {
        // As the results below show, a signed value moves the time by hours and minutes, = sets a
        // clock time, and text that cannot be parsed falls back to the default.
        val offsets = TimeOffset(
            departure = TimeOffset.Offset(start = "-0:15", end = "+2:00"),
            arrival = TimeOffset.Offset(start = "bad", end = "=20:05"),
        )
        val useCase = TrainTimeWindowUseCase()
        val departure = useCase.computeRange(at(22, 40), TrainSearchOption.Departure, offsets)
        assertEquals("2 22:25:00", clock(departure.startMillis))
        // 22:40:42 minus 15 minutes gives 22:25:00. Adding two hours would pass midnight, so the
        // end is capped at 23:59:42.
        assertEquals("2 23:59:42", clock(departure.endMillis))

        val arrival = useCase.computeRange(at(10, 0), TrainSearchOption.Arrival, offsets)
        assertEquals("2 09:00:00", clock(arrival.startMillis))
        // The bad start falls back to one hour earlier, 09:00:00, and =20:05 sets the end to
        // 20:05:00.
        assertEquals("2 20:05:00", clock(arrival.endMillis))
    }
}
