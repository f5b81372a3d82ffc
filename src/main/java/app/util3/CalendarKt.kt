package app.util3

import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.CompositeDateValidator
import com.google.android.material.datepicker.k_2
import com.google.android.material.datepicker.l_2
import java.util.Calendar

/**
 * Builds a [CalendarConstraints.DateValidator] that combines a validator relative to now
 * with one relative to this calendar's time.
 */
fun Calendar.buildDateValidator(): CalendarConstraints.DateValidator =
    CompositeDateValidator.allOf(
        listOf(
            l_2.b(),
            k_2.a(timeInMillis)
        )
    )
