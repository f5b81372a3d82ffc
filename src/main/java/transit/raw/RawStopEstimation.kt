/*
 * Holds one stop's arrival estimate in seconds, with zone type, buses, position and transfer text.
 */
package transit.raw

import app.model.Bus
import app.model.ZoneType

data class RawStopEstimation(
    val stopId: Int,
    val seconds: Int,
    val message: String,
    val stopType: ZoneType,
    val busList: List<Bus>,
    val lat: Double,
    val lng: Double,
    val transferInfo: String
)
