package app.util3

import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.CompositeDateValidator
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.datepicker.DateValidatorPointForward
import java.util.Calendar

/**
 * Builds a [CalendarConstraints.DateValidator] that combines a validator relative to now
 * with one relative to this calendar's time.
 */
fun Calendar.buildDateValidator(): CalendarConstraints.DateValidator =
    CompositeDateValidator.allOf(
        listOf(
            DateValidatorPointForward.now(),
            DateValidatorPointBackward.before(timeInMillis)
        )
    )
