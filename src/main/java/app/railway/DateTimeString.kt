package app.railway

import java.util.Arrays
import java.util.Calendar
import java.util.TimeZone

/**
 * Equality and hashing use only timestamp. The derived fields follow from it and from the default
 * time zone at construction.
 */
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

        val os = arrayOfNulls<Any>(2)
        val os1 = arrayOfNulls<Any>(3)

        val calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp)
        timeZone = calendar.getTimeZone()
        year = calendar.get(1)
        // Calendar months are zero-based, hence the +1. The hour field is HOUR_OF_DAY, so it
        // ranges 0–23.
        month = calendar.get(2) + 1
        day = calendar.get(5)
        hour = calendar.get(11)
        minute = calendar.get(12)
        os1[0] = year
        os1[1] = month
        os1[2] = day
        // For example, month 3 and day 5 give "/03/05", and hour 9 with minute 5 gives "09:05".
        dateString = java.lang.String.format("%d/%02d/%02d", *Arrays.copyOf(os1, 3))
        os[0] = hour
        os[1] = minute
        timeString = java.lang.String.format("%02d:%02d", *Arrays.copyOf(os, 2))
    }

}
