/*
 * Describes a clock adjustment as an operator plus hours and minutes, parsed from a short text
 * form, for TrainTimeWindowUseCase to apply to a timestamp.
 */
package app.railway.schedule

import java.util.regex.Pattern

internal data class TimeAdjust(
    val operator: TimeAdjustOperator,
    val h:Int,
    val m:Int,
) {
    enum class TimeAdjustOperator{
        Add,
        Minus,
        Set
    }

    val toMillis:Long
        get() {
            // For example, 1:30 gives 3,600,000 + 1,800,000 = 5,400,000 ms. The Long literals make
            // the whole product a Long.
            return h*3600000L+m*60000L
        }

    companion object {
        // Parses values like "+1:30", "-0:15" or "=23:59"; returns null for anything else.
        fun parse(s:String?):TimeAdjust?{
            s?:return null
            // matches() requires the whole string to fit the pattern. Hours and minutes may each
            // have one or two digits with no range check, so "+99:99" is accepted.
            val pattern = Pattern.compile("[=\\-+]\\d{1,2}:\\d{1,2}$");
            val matches = pattern.matcher(s).matches()
            if(matches) {
                val i = s.indexOf(":")
                val op = s[0]
                // For "+1:30" the colon is at index 2, so h is 1 and m is 30.
                val h = s.substring(1, i).toInt()
                val m = s.substring(i+1, s.length).toInt()
                val operator = when(op){
                    '=' -> TimeAdjustOperator.Set
                    '-' -> TimeAdjustOperator.Minus
                    '+' -> TimeAdjustOperator.Add
                    else -> null
                }
                operator?.let{
                    return TimeAdjust(operator, h, m)
                }
            }

            return null
        }
    }
}
