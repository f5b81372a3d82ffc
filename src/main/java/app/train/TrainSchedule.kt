/*
 * A train's arrival and departure times, in milliseconds, at one station.
 */
package app.train

data class TrainSchedule(
    val stationId: String,
    val stationName: String,
    val arrTimeMillis: Long,
    val depTimeMillis: Long,
)
