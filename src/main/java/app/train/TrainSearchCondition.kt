/*
 * The stations, time window and option for one train search.
 */
package app.train

data class TrainSearchCondition(
    val fromStationId: String,
    val toStationId: String,
    val startDatetime: String,
    val endDatetime: String,
    val searchOption: TrainSearchOption,
    val userSetTimeMillis: Long,
)
