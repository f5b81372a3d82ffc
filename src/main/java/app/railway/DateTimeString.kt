/*
 * Breaks a millisecond epoch timestamp into calendar fields in the default time zone, once, at
 * construction, and keeps a formatted date string and time string. Only timestamp takes part in
 * data-class equality and hashing.
 */
package app.railway

import java.util.Arrays
import java.util.Calendar
import java.util.TimeZone

data class DateTimeString(val  timestamp: Long)  {
    val timeZone: TimeZone
    val dateString: String
    val timeString: String
    private val year: Int
    private val month: Int
    private val day: Int
    val hour: Int
    val minute: Int

    init {

        val timeArgs = arrayOfNulls<Any>(2)
        val dateArgs = arrayOfNulls<Any>(3)

        val calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp)
        timeZone = calendar.getTimeZone()
        year = calendar.get(Calendar.YEAR)
        // Calendar.MONTH starts at 0, so January is stored as 1.
        month = calendar.get(Calendar.MONTH) + 1
        day = calendar.get(Calendar.DAY_OF_MONTH)
        hour = calendar.get(Calendar.HOUR_OF_DAY)
        minute = calendar.get(Calendar.MINUTE)
        dateArgs[0] = year
        dateArgs[1] = month
        dateArgs[2] = day
        dateString = java.lang.String.format("%d/%02d/%02d", *Arrays.copyOf(dateArgs, 3))
        timeArgs[0] = hour
        timeArgs[1] = minute
        // Hour 9 and minute 7 give "09:07".
        timeString = java.lang.String.format("%02d:%02d", *Arrays.copyOf(timeArgs, 2))
    }

}
