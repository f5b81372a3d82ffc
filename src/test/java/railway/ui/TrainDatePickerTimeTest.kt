/*
 * Checks the picker helpers in a zone ahead of UTC. utcDayOf must map a Taipei morning to UTC
 * midnight of the same calendar date, and localTimeOf must map a UTC day back to that day at the
 * chosen local time.
 */
package railway.ui

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar
import java.util.TimeZone

class TrainDatePickerTimeTest {

    @Test
    fun pickedDayKeepsTheChosenTimeAcrossTheUtcDayBoundary() {
        val taipei = TimeZone.getTimeZone("Asia/Taipei")
        // 2026-03-03 07:30 in Taipei is still 2 March in UTC; the picker must show 3 March.
        val morning = Calendar.getInstance(taipei).apply { clear(); set(2026, Calendar.MARCH, 3, 7, 30) }.timeInMillis
        val day = utcDayOf(morning, taipei)
        assertEquals(Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { clear(); set(2026, Calendar.MARCH, 3) }.timeInMillis, day)

        // Choosing 5 March keeps 07:30 local time.
        val fifth = day + 2 * 24 * 60 * 60 * 1000L
        // Taipei is UTC+8, so 07:30 there on 5 March is 23:30 UTC on 4 March.
        val picked = Calendar.getInstance(taipei).apply { timeInMillis = localTimeOf(fifth, taipei, 7, 30) }
        assertEquals(listOf(5, 7, 30), listOf(picked[Calendar.DAY_OF_MONTH], picked[Calendar.HOUR_OF_DAY], picked[Calendar.MINUTE]))
    }
}
