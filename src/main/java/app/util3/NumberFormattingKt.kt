package app.util3

import java.text.DecimalFormat

/**
 * Formats an integer with digit grouping in groups of three.
 * Returns "-" for null.
 */
fun formatWithGrouping(integer: Int?): String {
    val numberFormat = DecimalFormat("#")
    numberFormat.isGroupingUsed = true
    numberFormat.groupingSize = 3
    return if (integer == null) {
        "-"
    } else {
        numberFormat.format(integer)
    }
}
