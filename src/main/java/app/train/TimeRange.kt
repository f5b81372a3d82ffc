package app.train

/**
 * Search window in epoch milliseconds, start and end inclusive.
 */
data class TimeRange(
    val start: Long,
    val end: Long,
)
