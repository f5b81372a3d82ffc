package app.format

/**
 * Text of a short label shown beside a name: a route's operators, one or several joined by commas.
 */
object LabelFormatter {
    fun format(label: String): String =
        label.split(',').map { it.trim() }.filter { it.isNotEmpty() }.joinToString(", ")
}
