package app.train

/**
 * Search window in epoch milliseconds, start and end inclusive.
 */
data class TimeRange(
    val startMillis: Long,
    val endMillis: Long,
)
