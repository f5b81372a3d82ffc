/*
 * Immutable station record holding id, name, level, lon/lat doubles and two direction strings.
 */
package app.train

data class TrainStation(
    val stationId: String,
    val name: String,
    val level: Int,
    val lon: Double,
    val lat: Double,
    val dir0: String,
    val dir1: String,
)
