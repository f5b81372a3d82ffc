/*
 * Describes one live bus, whose identity rests on busId alone, and maps small integer codes to its
 * type and flag enums.
 */
package app.model

import java.util.Objects

data class Bus(
    val busId: String,
    val busType: BusType?,
    val busNote: BusFlag?,
    val busFull: Boolean,
    val routeKey: Int?,
    val routeId: Int?,
    val routeName: String?,
    val pathId: Int?,
    val pathName: String?,
    val stopId: Int?,
    val stopName: String?,
    val lon: Double,
    val lat: Double
) {

    /**
     * Two buses with the same busId are equal even if their position or stop differ, and hashCode
     * matches because it hashes busId only.
     */
    override fun equals(other: Any?): Boolean =
        if (other is Bus) busId == other.busId else super.equals(other)

    override fun hashCode(): Int = Objects.hash(busId)

    enum class BusFlag {
        Dog,
        None;

        companion object {
            /**
             * Any code other than 1 gives None.
             */
            fun fromCode(i: Int): BusFlag = if (i == 1) Dog else None
        }
    }

    enum class BusType {
        Normal,
        LowFloor,
        FuKang,
        DoubleDecker;

        companion object {
            /**
             * Codes outside 1 to 3, including 0 and negatives, give Normal.
             */
            fun fromCode(i: Int): BusType = when (i) {
                1 -> LowFloor
                2 -> FuKang
                3 -> DoubleDecker
                else -> Normal
            }
        }
    }
}
